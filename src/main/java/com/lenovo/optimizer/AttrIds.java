/*
 * Holds two public static final int arrays inside a nested Styleable class: styleAttrs has four
 * values and otherAttrs has three.
 */
package com.lenovo.optimizer;

public final class AttrIds {

    public static final class Styleable {

        public static final int[] styleAttrs = new int[] {
            2130771971,

            2130771972,

            2130771973,

            2130771974
        };

        public static final int[] otherAttrs = new int[] {
            2130771968,
            2130771969,
            2130771970
        };
   }
}
