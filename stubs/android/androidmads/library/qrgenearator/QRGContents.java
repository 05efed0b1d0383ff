// Local stand-in of QRGenerator (QRGContents) for this project.
package androidmads.library.qrgenearator;

public final class QRGContents {
    private QRGContents() {}

    public static final class Type {
        public static final String TEXT = "TEXT_TYPE";

        private Type() {}
    }
}
