/*
 * Stand-in for the maker's own look-and-feel classes that Main imports (not served by any
 * registry): the JDK's Metal look and feel with a dark or light colour theme, plus the "snell.*"
 * UIManager keys that the program reads and a plain style for its Synth UIs.
 */
package com.snell.lookandfeel;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.plaf.synth.SynthPainter;
import javax.swing.plaf.synth.SynthStyle;
import javax.swing.plaf.synth.SynthStyleFactory;

public abstract class StandInLookAndFeel extends MetalLookAndFeel {
	private final boolean dark;

	protected StandInLookAndFeel(boolean dark) {
		this.dark = dark;
		setCurrentTheme(dark ? new DarkTheme() : new DefaultMetalTheme());
	}

	public String getID() {
		return getName();
	}

	public String getDescription() {
		return getName() + " (stand-in on Metal)";
	}

	/**
	 * The program also has Synth UIs (its file chooser, ExtendedFileChooser), as under the maker's
	 * own look and feel: Synth gets one plain style that takes its colours and font from these
	 * defaults and paints nothing of its own.
	 */
	public void initialize() {
		super.initialize();
		SynthLookAndFeel.setStyleFactory(new SynthStyleFactory() {
			public SynthStyle getStyle(JComponent c, Region id) {
				return PLAIN_STYLE;
			}
		});
	}

	private static final SynthStyle PLAIN_STYLE = new SynthStyle() {
		private final SynthPainter painter = new SynthPainter() { };

		protected Color getColorForState(SynthContext context, ColorType type) {
			return UIManager.getColor(type == ColorType.BACKGROUND ? "Panel.background" : "Label.foreground");
		}

		protected Font getFontForState(SynthContext context) {
			return UIManager.getFont("Label.font");
		}

		public SynthPainter getPainter(SynthContext context) {
			return painter;
		}
	};

	public UIDefaults getDefaults() {
		UIDefaults defaults = super.getDefaults();
		Color text = dark ? new Color(0xE0E0E0) : new Color(0x202020);
		put(defaults, "snell.background.color", dark ? new Color(0x303030) : new Color(0xEEEEEE));
		put(defaults, "snell.text.foreground.color", text);
		put(defaults, "snell.text.foreground.disabled.color", new Color(0x808080));
		put(defaults, "snell.text.foreground.selected.color", dark ? Color.WHITE : Color.BLACK);
		put(defaults, "snell.text.foreground.subdued.color", dark ? new Color(0xA0A0A0) : new Color(0x606060));
		put(defaults, "snell.connectionmaker.foreground.color", text);
		put(defaults, "snell.list.border.color", dark ? new Color(0x505050) : new Color(0xB0B0B0));
		put(defaults, "snell.tabbedpane.border.color", dark ? new Color(0x505050) : new Color(0xB0B0B0));
		put(defaults, "snell.message.error.color", new Color(0xE04040));
		put(defaults, "snell.message.warn.color", new Color(0xE0A000));
		put(defaults, "snell.statusbar.foreground.color", text);
		put(defaults, "snell.statusbar.gradient1.color", dark ? new Color(0x383838) : new Color(0xF4F4F4));
		put(defaults, "snell.statusbar.gradient2.color", dark ? new Color(0x202020) : new Color(0xD8D8D8));
		put(defaults, "snell.template.demomode.foreground.color", new Color(0xE0A000));
		put(defaults, "snell.template.editbox.changed.color", new Color(0xFFA040));
		put(defaults, "snell.template.loudness.foreground.color", dark ? new Color(0x40C040) : new Color(0x208020));
		put(defaults, "snell.template.loudness.text.color", text);
		put(defaults, "snell.weblink.color", dark ? new Color(0x80B0FF) : new Color(0x2050C0));
		defaults.put("snell.template.title.font.multiline", new FontUIResource(Font.DIALOG, Font.BOLD, 11));
		defaults.put("snell.undock.image", new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));
		return defaults;
	}

	private static void put(UIDefaults defaults, String key, Color colour) {
		defaults.put(key, new ColorUIResource(colour));
	}

	private static class DarkTheme extends DefaultMetalTheme {
		private static final ColorUIResource P1 = new ColorUIResource(0x6080A0);
		private static final ColorUIResource P2 = new ColorUIResource(0x506070);
		private static final ColorUIResource P3 = new ColorUIResource(0x405060);
		private static final ColorUIResource S1 = new ColorUIResource(0x707070);
		private static final ColorUIResource S2 = new ColorUIResource(0x505050);
		private static final ColorUIResource S3 = new ColorUIResource(0x383838);

		public String getName() {
			return "Dark";
		}

		protected ColorUIResource getPrimary1() { return P1; }
		protected ColorUIResource getPrimary2() { return P2; }
		protected ColorUIResource getPrimary3() { return P3; }
		protected ColorUIResource getSecondary1() { return S1; }
		protected ColorUIResource getSecondary2() { return S2; }
		protected ColorUIResource getSecondary3() { return S3; }
		protected ColorUIResource getBlack() { return new ColorUIResource(0xE0E0E0); }
		protected ColorUIResource getWhite() { return new ColorUIResource(0x282828); }
	}
}
