// Stand-in for androidx.databinding's runtime (databinding-runtime is not served by any registry
// here): inflates or takes a layout's views and builds the binding class that
// DataBinderMapperImpl names for that layout.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;

public class DataBindingUtil {
    private static DataBindingComponent defaultComponent;

    public static DataBindingComponent getDefaultComponent() {
        // Nothing here ever assigns defaultComponent, so this stub always gives null; androidx
        // also has setDefaultComponent to change it.
        return defaultComponent;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, defaultComponent);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, DataBindingComponent component) {
        boolean useChildren = parent != null && attachToParent;
        int start = useChildren ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChildren) {
            // This stub binds only the first view that the inflation added to parent; androidx
            // binds every added view when there are several.
            view = parent.getChildAt(start);
        }
        return bind(component, view, layoutId);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bind(defaultComponent, content.getChildAt(0), layoutId);
    }

    /** The binding of root, made by the class DataBinderMapperImpl gives for the layout. */
    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent component, View root,
            int layoutId) {
        ViewDataBinding existing = ViewDataBinding.getBinding(root);
        if (existing != null) {
            return (T) existing;
        }
        String name = root.getResources().getResourceEntryName(layoutId);
        String className = DataBinderMapperImpl.bindingClassFor(name);
        if (className == null) {
            return null;
        }
        try {
            return (T) Class.forName(className)
                    .getConstructor(DataBindingComponent.class, View.class)
                    .newInstance(component, root);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause
                    : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no binding " + className + " for layout " + name, e);
        }
    }
}
