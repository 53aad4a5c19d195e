/*
 * Constant holding the app's custom permission name for use in code.
 */
package com.pridalor.mobiledefense;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pridalor.mobiledefense.permission.C2D_MESSAGE";
    }
}
