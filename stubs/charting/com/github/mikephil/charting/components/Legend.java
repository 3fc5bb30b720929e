// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend; this chart draws
// no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
