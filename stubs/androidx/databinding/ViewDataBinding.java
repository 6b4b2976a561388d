// Stand-in for androidx data binding's ViewDataBinding (the data binding runtime is not served
// here). It is only used as the type of what DataBindingUtil returns.
package androidx.databinding;

public abstract class ViewDataBinding {
}
