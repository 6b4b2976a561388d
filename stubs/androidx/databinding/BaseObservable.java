// Stand-in for androidx data binding's BaseObservable (the data binding runtime is not served
// here). Models extend it and call notifyChange after updating their properties; without the
// runtime no views are bound to them, so there is no one to tell.
package androidx.databinding;

public class BaseObservable {

    /**
     * This does nothing, whereas the real BaseObservable calls each registered property-change
     * callback.
     */
    public void notifyChange() {
    }

    public void notifyPropertyChanged(int fieldId) {
    }
}
