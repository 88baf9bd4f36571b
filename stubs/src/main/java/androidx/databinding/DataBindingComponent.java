package androidx.databinding;

/**
 * Stand-in for the interface that the data-binding annotation processor generates in every app that
 * uses data binding (it is not in the served runtime). This build runs no annotation processor; the
 * app declares no binding adapters, so the generated interface would be empty too.
 */
public interface DataBindingComponent {
}
