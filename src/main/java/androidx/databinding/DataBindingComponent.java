package androidx.databinding;

/**
 * The binding component an app build generates, with a getter per class of instance binding
 * adapters. Every binding adapter here is static, so it has none.
 */
public interface DataBindingComponent {
}
