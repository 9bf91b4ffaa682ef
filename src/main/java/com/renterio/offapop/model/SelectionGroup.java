/*
 * A named group holds sections, and each section has a title, a subtitle and its options. The
 * inner classes are non-static, so each instance needs an enclosing SelectionGroup.
 */
package com.renterio.offapop.model;

import java.util.ArrayList;

public class SelectionGroup {
    public String name;
    public ArrayList<SelectionSection> entries = new ArrayList<>();

    public class SelectionSection {
        public String title;
        public String subtitle;
        public ArrayList<SelectionOption> options = new ArrayList<>();
    }

    public class SelectionOption {
        public String label;
    }
}
