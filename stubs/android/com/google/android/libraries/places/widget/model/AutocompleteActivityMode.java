// Stand-in for the Places SDK (outside server): how the autocomplete screen shows.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { FULLSCREEN, OVERLAY }
