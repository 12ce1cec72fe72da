// Stand-in for Google Play services' LocationAvailability: the code only names the type.
package com.google.android.gms.location;

public final class LocationAvailability {
}
