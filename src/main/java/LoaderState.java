/** While loading is true, MainCanvas only flushes the ImageCache queue and ignores keys. */
public class LoaderState {
    static boolean loading;
}
