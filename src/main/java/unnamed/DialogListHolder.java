package unnamed;

/** Holds the list view of a dialog built from AlertParams. */
public final class DialogListHolder {
}
