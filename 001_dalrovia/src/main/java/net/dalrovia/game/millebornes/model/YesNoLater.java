/*
 * A three-way answer (yes, no or defer) as fixed constants; the private constructor stops any
 * others being made.
 */
package net.dalrovia.game.millebornes.model;

import net.dalrovia.tools.Java14Enum;

public class YesNoLater extends Java14Enum {

    public static final YesNoLater YES = new YesNoLater("YES");
    public static final YesNoLater NO = new YesNoLater("NO");
    public static final YesNoLater DEFER = new YesNoLater("DEFER");


    private YesNoLater(String name) {
        super(name);
    }
}
