// Stand-in for androidx.databinding's runtime (databinding-runtime is not served by any registry
// here). The component handed to generated bindings; no binding adapters of this app need one.
package androidx.databinding;

public interface DataBindingComponent {
}
