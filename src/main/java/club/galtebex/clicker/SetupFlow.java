/*
 * Defines the guide's step ids and the ordered step list for each input choice. Choice and step
 * constants reuse the same numbers (PHONE, CHOOSE and step 0 are all 0), so a value is meaningful
 * only as a choice or as a step, never both.
 */
package club.galtebex.clicker;

final class SetupFlow {
    static final int REVISION = 2;
    static final int CHOOSE = 0, PHONE = 0, REMOTE = 1, HEADSET = 2, TOUCH = 3, ACCESS = 4,
            ACCESS_CONFIRM = 9, ASSIGN = 5, MEDIA = 6, BATTERY = 7, TEST = 8, PHONE_BUTTON = 1, PAIR = 2, RESTRICTED = 3;

    static int[] steps(int choice) {
        if (choice == HEADSET) return new int[]{CHOOSE, PAIR, MEDIA, BATTERY, TEST};
        if (choice == REMOTE) return new int[]{CHOOSE, PAIR, ACCESS, RESTRICTED, ACCESS_CONFIRM, ASSIGN, BATTERY, TEST};
        if (choice == TOUCH) return new int[]{CHOOSE, TEST};
        return new int[]{CHOOSE, PHONE_BUTTON, ACCESS, RESTRICTED, ACCESS_CONFIRM, BATTERY, TEST};
    }

    /**
     * Clamps into the chosen flow: requesting 5 under TOUCH (2 steps) gives 1, and -1 gives 0.
     */
    static int position(int requested, int choice) {
        return Math.max(0, Math.min(requested, steps(choice).length - 1));
    }

    static int restorePosition(int saved, int savedChoice, int revision) {
        // Positions saved under another flow revision restart at the first step.
        return revision == REVISION ? position(saved, savedChoice) : 0;
    }
}
