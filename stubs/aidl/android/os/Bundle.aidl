// Stand-in (stubs/): declares the Android framework's Bundle to aidl, so that
// IInAppBillingService.aidl can import it. aidl generates no Java for it.
package android.os;

parcelable Bundle;

