package com.oblezo.android.pico.data;

/**
 * Setting values that the provisioning server sends as numbers. findValue maps the number to its value and never
 * returns null: a number the server does not send (an absent attribute reads -1) leaves the choice to the user.
 */
public class Enums {

    public enum BooleanExtended {
        TRUE, FALSE, NOT_INITIALIZE
    }

    public enum UserControlled {
        DISABLED(0), ENABLED(1), USER_CONTROLLED(2);

        private final int value;

        UserControlled(int value) {
            this.value = value;
        }

        public static UserControlled findValue(int value) {
            for (UserControlled v : values()) {
                if (v.value == value) {
                    return v;
                }
            }
            return USER_CONTROLLED;
        }
    }

    public enum UserControlledWithDefaults {
        DISABLED(0), ENABLED(1), USER_CONTROLLED_DEFAULT_ENABLED(2), USER_CONTROLLED_DEFAULT_DISABLED(3);

        private final int value;

        UserControlledWithDefaults(int value) {
            this.value = value;
        }

        public static UserControlledWithDefaults findValue(int value) {
            for (UserControlledWithDefaults v : values()) {
                if (v.value == value) {
                    return v;
                }
            }
            return USER_CONTROLLED_DEFAULT_DISABLED;
        }
    }
}
