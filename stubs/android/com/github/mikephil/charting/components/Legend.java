// Local stand-in of MPAndroidChart (Legend) for this project; it is not drawn.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {}
