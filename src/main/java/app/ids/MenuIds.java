package app.ids;

public final class MenuIds {
    public static final int menu;

    // Assigned at class initialization, so this is not a compile-time constant.
    static {
        menu = 2131558401;
    }
}
