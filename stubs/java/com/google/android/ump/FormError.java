// Stand-in for Google UMP (not served here): a consent error (the stand-in never reports one).
package com.google.android.ump;

public class FormError {
}
