// Declares the framework's Bitmap as a parcelable for aidl, which ships no framework.aidl.
package android.graphics;

parcelable Bitmap;
