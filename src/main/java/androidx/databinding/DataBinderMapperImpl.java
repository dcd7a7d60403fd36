/*
 * Registers the SDK's generated binding mapper, so that data binding can find the SDK's layouts
 * through the merged lookup.
 */
package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads by this name. An app build generates it; this library is
 * its own app here, so it is written out: it asks the SDK's mapper (and, through its
 * dependencies, the adapters' and the common package's).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.jaltezo.sdk.DataBinderMapperImpl());
  }
}
