package com.fenraren.cleanfastco.event;

/**
 * A duplicate group's check-all box changed; position is the group's index.
 */
public class DuplicateCheckAllEvent {
    /**
     * This is found with indexOf at tap time, so it is -1 if the group was no longer in the list.
     */
    private final int position;
    private final boolean checked;

    public DuplicateCheckAllEvent(int position, boolean checked) {
        this.position = position;
        this.checked = checked;
    }

    public int getPosition() {
        return position;
    }

    public boolean isChecked() {
        return checked;
    }
}
