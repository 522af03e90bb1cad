/*
 * Shows one loudness reading as text in a small bordered label. setValue turns an integer into a
 * one-decimal string, shifted when the units are not LU, and clearValue blanks it. paintComponent
 * re-reads the shared LoudnessColors before each paint, so border, background and text follow any
 * change to those colours.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import com.dallerio.controlapplet.common.DpiScaler;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessColors;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UnitsEnum;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class ValueDisplay extends JLabel {

    /**
     * Set by setUnitsOption and read only by the next setValue, so text already shown keeps its
     * old units.
     */
    protected UnitsEnum unitsEnum;
    protected Color borderColor;

    public ValueDisplay() {
        this.unitsEnum = UnitsEnum.LU;
        setSize(40, 20);
        setOpaque(true);
        borderColor = LoudnessColors.BORDER_COLOR;
        setBorder(new LineBorder(borderColor));
        setBackground(LoudnessColors.BACKGROUND_COLOR);
        setForeground(LoudnessColors.TEXT_COLOR);
        setFont(DpiScaler.scaleFont(new Font("Lucida Console", Font.PLAIN, 11)));
    }

    public void setValue(int rawValue) {
        setBackground(LoudnessColors.BACKGROUND_COLOR);
        setForeground(LoudnessColors.TEXT_COLOR);
        // The value 10000 is treated as no reading and blanks the text, as clearValue does.
        if (rawValue == 10000) {
            setText("");
        } else {
            int newValue = rawValue;
            // Example: raw 180 shows " 18.0" in LU; in other units 180 - 230 = -50 shows "-5.0".
            if (unitsEnum != UnitsEnum.LU) {
                newValue = newValue - 230;
            }
            String value = String.valueOf(newValue/10.0f);
            // A leading space on zero and positive values keeps them as wide as negative ones in
            // the fixed-width font.
            if (newValue >= 0) {
                value = " " + value;
            }
            setText(value);
        }
    }

    public void setUnitsOption(UnitsEnum option) {
        this.unitsEnum = option;
    }

    public void clearValue() {
        setBackground(LoudnessColors.BACKGROUND_COLOR);
        setForeground(LoudnessColors.TEXT_COLOR);
        setText("");
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // The border is rebuilt only when its colour differs, so a repaint does not replace it
        // every time.
        if (!borderColor.equals(LoudnessColors.BORDER_COLOR)) {
            borderColor = LoudnessColors.BORDER_COLOR;
            setBorder(new LineBorder(borderColor));
        }
        
        if (!getBackground().equals(LoudnessColors.BACKGROUND_COLOR)) {
            setBackground(LoudnessColors.BACKGROUND_COLOR);
        }
        
        if (!getForeground().equals(LoudnessColors.TEXT_COLOR)) {
            setForeground(LoudnessColors.TEXT_COLOR);
        }
        
        super.paintComponent(graphics);
    }
}
