/*
 * Comparator for sorting Category tiles by their numeric offerCount.
 */
package com.renterio.offapop.utils.comparators;

import com.renterio.offapop.model.Category;

import java.util.Comparator;

/**
 * Orders home-grid categories by their offer count, most offers first, so the large first tile
 * goes to the busiest category. The sort is stable: equal counts keep their category_position
 * order.
 */
public class CategoryComparator implements Comparator<Category> {

    @Override
    public int compare(Category first, Category second) {
        // offerCount is always digits here: getSpecialCategories sets "0" or the count.
        return Integer.compare(Integer.parseInt(second.offerCount), Integer.parseInt(first.offerCount));
    }
}
