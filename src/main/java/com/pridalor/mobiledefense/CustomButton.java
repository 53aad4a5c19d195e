/*
 * Button with a red background drawable set on creation: the code-built constructor uses a plain
 * shape, while the XML-inflated one uses a selector and white text.
 */
package com.pridalor.mobiledefense;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
    public CustomButton(Context context) {
        super(context);
        setBackgroundResource(R.drawable.custombuttonshapemainred);
    }        

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.custombuttonselectormainred);
        setTextColor(Color.WHITE);
    }        
}
