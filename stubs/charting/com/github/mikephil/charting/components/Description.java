// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description; this chart
// draws no description text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
