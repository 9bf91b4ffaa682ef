/*
 * Plain data holder for a category tile: public fields for its id, name, offer counts, images and
 * tile size, with no behaviour.
 */
package com.renterio.offapop.model;

/**
 * A category tile of the home grid. offerCount is text ("0" when none); height and width are dp.
 */
public class Category {
    public int id;
    public String name;
    public String offerCount;
    public int newOfferCount;
    public String imageUrl;
    public String portraitImage;
    public int height;
    public int width;
}
