// Stand-in for androidx.databinding's runtime (not served by any registry here): wraps a ViewStub
// of a binding and binds the layout it inflates, when that layout has a binding.
package androidx.databinding;

import android.view.View;
import android.view.ViewStub;

public class ViewStubProxy {
    private ViewStub viewStub;
    private ViewDataBinding viewDataBinding;
    private View root;
    private ViewDataBinding containingBinding;
    private ViewStub.OnInflateListener onInflateListener;

    public ViewStubProxy(ViewStub viewStub) {
        this.viewStub = viewStub;
        if (viewStub != null) {
            viewStub.setOnInflateListener((stub, inflated) -> {
                root = inflated;
                // With no containing binding set, this stub binds with a null component; androidx
                // reads the containing binding's component with no such check.
                viewDataBinding = DataBindingUtil.bind(containingBinding == null ? null
                        : containingBinding.bindingComponent, inflated, stub.getLayoutResource());
                this.viewStub = null;
                if (onInflateListener != null) {
                    onInflateListener.onInflate(stub, inflated);
                    onInflateListener = null;
                }
                if (containingBinding != null) {
                    containingBinding.invalidateAll();
                    containingBinding.forceExecuteBindings();
                }
            });
        }
    }

    public void setContainingBinding(ViewDataBinding containingBinding) {
        this.containingBinding = containingBinding;
    }

    public View getRoot() {
        return root;
    }

    public ViewDataBinding getBinding() {
        return viewDataBinding;
    }

    public ViewStub getViewStub() {
        return viewStub;
    }

    public void setOnInflateListener(ViewStub.OnInflateListener listener) {
        if (viewStub != null) {
            onInflateListener = listener;
        }
    }
}
