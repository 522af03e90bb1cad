/*
 * Holds the display and behaviour settings of an X-Y panel as public fields and moves them to and
 * from an INI file through IniFile. The constructor fills the settings from setDefaults and wraps
 * the named file, but takes no values from it; callers run read() to overlay stored values and
 * write() to store them. Each read or write overload that takes a path or IniFile replaces the
 * remembered file, so later no-argument calls and the button-map name methods use that file.
 * Fonts, colours and sizes pass through private helpers that flatten them to comma-separated
 * strings and parse them back, keeping the current value when a stored string is absent or has the
 * wrong number of parts.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.common.IniFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.Serializable;
import java.util.ArrayList;

public class Options implements Serializable 
{
	/**
	 * File used by the no-argument read and write, the button-map name methods and the private
	 * font, colour and size helpers; each read or write overload that takes a path or IniFile
	 * replaces it.
	 */
	private IniFile configFile;
	
	// Defaults
	public static final String DEFAULT_TITLE = "RollCall X-Y Panel";
	/**
	 * setFont stores this as "Serif,0,40", since Font.PLAIN is 0.
	 */
	public static final Font DEFAULT_TITLE_FONT = new Font("Serif", Font.PLAIN, 40);
	public static final Color DEFAULT_TITLE_BACKGROUND = new Color(0x00, 0x35, 0x99);
	public static final Color DEFAULT_TITLE_FOREGROUND = Color.WHITE;
	public static final Color DEFAULT_PANEL_BACKGROUND = Color.LIGHT_GRAY;
	public static final Color DEFAULT_FRAME_BACKGROUND = Color.LIGHT_GRAY;
	/**
	 * A single Dimension object: setDefaults puts it in both sourceButtonSize and destButtonSize,
	 * so changing width or height in place through either field also changes the other field and
	 * this constant, until read replaces a field with a parsed copy.
	 */
	public static final Dimension DEFAULT_BUTTON_SIZE = new Dimension(100, 50);
	/**
	 * Shared by both grid-size fields in the same way as DEFAULT_BUTTON_SIZE; stored as "8,4".
	 */
	public static final Dimension DEFAULT_GRID_SIZE = new Dimension(8, 4);
	public static final int DEFAULT_GRID_GAP = 2;
	/**
	 * Written as the plain integer value of Frame.MAXIMIZED_BOTH under Window/WindowState.
	 */
	public static final int DEFAULT_FRAME_STATE = Frame.MAXIMIZED_BOTH;
	public static final int DEFAULT_FRAME_X = 0;
	public static final int DEFAULT_FRAME_Y = 0;
	public static final int DEFAULT_FRAME_WIDTH = 800;
	public static final int DEFAULT_FRAME_HEIGHT = 600;
	public static final Font DEFAULT_CHANNEL_NAME_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font DEFAULT_PORT_INDEX_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font DEFAULT_ROUTED_SOURCE_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font DEFAULT_SOURCE_REFERENCE_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final String DEFAULT_MAP_NAME = "default";
	public static final String EMPTY_MAP_NAME = "empty";
	
	// Options
	public String lastSettingsPath = "C:\\";
	
	public String password;
	
	public String logoPath;
	public int logoX,logoY;
	public boolean showLogo;
	
	public String titleText;
	public Font titleFont;
	public Color titleBackground1, titleBackground2, titleForeground1, titleForeground2;
	/**
	 * Kept as float here but stored through the double accessors; read narrows it back.
	 */
	public float titleTransparency;
	public int titleX,titleY;
	public boolean showTitle;
	
	public String panelWallpaperPath;
	public Color panelBackground1, panelBackground2;
	public float panelTransparency;
	public boolean showPanelWallpaper, tilePanelWallpaper;

	public String frameWallpaperPath;
	public Color frameBackground1, frameBackground2;
	public boolean showFrameWallpaper, tileFrameWallpaper;
	
	/**
	 * Stored under the Window section with Window-prefixed keys, not under a Frame name.
	 */
	public int frameState,frameX,frameY,frameWidth,frameHeight;
	
	public boolean linkButtonSizes, preserveAspectRatio, autoResizeChanName;
	public Dimension sourceButtonSize, destButtonSize;
	public Font channelNameFont, portIndexFont, routedSourceFont, sourceReferenceFont;
	
	public boolean linkGridSizes;
	public Dimension sourceGridSize, destGridSize;
	public int sourceGridGap, destGridGap;
	
	public boolean takeEnabled, undoEnabled;
	public int undoTimeout;
	
	public boolean showPorts, showReference, showProtect, filterEnabled, buttonMapView, 
		routingPageDisabled, editNamesDisabled, editProtectDisabled;
	public String buttonMap;
	
	
	/**
	 * Defaults come first, so every setting holds a usable value even if read is never called; no
	 * field is taken from the named file until read runs.
	 */
	public Options(String configFileName)
	{
		setDefaults();
		configFile = new IniFile(configFileName);
	}
	
	/**
	 * Resets every setting except lastSettingsPath and the remembered file; many fields end up
	 * referring to the same Font, Color and Dimension constant objects.
	 */
	public void setDefaults()
	{
		password = "";
		
		logoPath = DEFAULT_MAP_NAME;
		logoX = 0;
		logoY = 0;
		showLogo = false;
		
		titleText = DEFAULT_TITLE;
		titleFont = DEFAULT_TITLE_FONT;
		titleBackground1 = DEFAULT_TITLE_BACKGROUND;
		titleBackground2 = DEFAULT_TITLE_BACKGROUND;
		titleForeground1 = DEFAULT_TITLE_FOREGROUND;
		titleForeground2 = DEFAULT_TITLE_FOREGROUND;
		titleTransparency = 0;
		titleX = 0;
		titleY = 0;
		showTitle = false;
		
		panelWallpaperPath = DEFAULT_MAP_NAME;
		panelBackground1 = DEFAULT_PANEL_BACKGROUND;
		panelBackground2 = DEFAULT_PANEL_BACKGROUND;
		panelTransparency = 0;
		showPanelWallpaper = true;
		tilePanelWallpaper = true;
		
		frameWallpaperPath = DEFAULT_MAP_NAME;
		frameBackground1 = DEFAULT_FRAME_BACKGROUND;
		frameBackground2 = DEFAULT_FRAME_BACKGROUND;
		showFrameWallpaper = true;
		tileFrameWallpaper = true;
		
		frameState = DEFAULT_FRAME_STATE;
		frameX = DEFAULT_FRAME_X;
		frameY = DEFAULT_FRAME_Y;
		frameWidth = DEFAULT_FRAME_WIDTH;
		frameHeight = DEFAULT_FRAME_HEIGHT;
		
		linkButtonSizes = true;
		preserveAspectRatio = true;
		autoResizeChanName = true;
		sourceButtonSize = DEFAULT_BUTTON_SIZE;
		destButtonSize = DEFAULT_BUTTON_SIZE;
		channelNameFont = DEFAULT_CHANNEL_NAME_FONT;
		portIndexFont = DEFAULT_PORT_INDEX_FONT;
		routedSourceFont = DEFAULT_ROUTED_SOURCE_FONT;
		sourceReferenceFont = DEFAULT_SOURCE_REFERENCE_FONT;
		
		linkGridSizes = true;
		sourceGridSize = DEFAULT_GRID_SIZE;
		destGridSize = DEFAULT_GRID_SIZE;
		sourceGridGap = DEFAULT_GRID_GAP;
		destGridGap = DEFAULT_GRID_GAP;
		
		takeEnabled = true;
		undoEnabled = false;
		undoTimeout = 0;
		
		showPorts = false;
		showReference = false;
		showProtect = false;
		filterEnabled = false;
		buttonMapView = false;
		routingPageDisabled = false;
		editNamesDisabled = false;
		editProtectDisabled = false;
		
		buttonMap = DEFAULT_MAP_NAME;
	}
	
	/**
	 * Stores into the remembered file: the one named in the constructor, or the last path or
	 * IniFile given to read or write.
	 */
	public void write()
	{
		write(configFile);
	}
	
	public void write(String filePath)
	{
		write(new IniFile(filePath));
	}
	
	/**
	 * The field must be set before the helpers run, because setFont, setColour and setDimension
	 * write through this.configFile rather than this parameter; without it, their entries would go
	 * to the previously remembered file while the rest went here.
	 */
	public void write(IniFile configFile)
	{
		this.configFile = configFile;
		// Section and key names here must match those used in read exactly, or a stored value is
		// ignored on load and the setting keeps its fallback.
		configFile.setStringProperty("Settings","LastSettingsPath",lastSettingsPath);
		configFile.setStringProperty("Settings","Password",password);
		
		configFile.setStringProperty("Logo","LogoPath",logoPath);
		configFile.setIntegerProperty("Logo","LogoX",logoX);
		configFile.setIntegerProperty("Logo","LogoY",logoY);
		configFile.setBooleanProperty("Logo", "ShowLogo",showLogo);
	
		configFile.setStringProperty("Title","TitleText",titleText);
		setFont("Title","TitleFont",titleFont);
		setColour("Title","TitleBackground1",titleBackground1);
		setColour("Title","TitleBackground2",titleBackground2);
		setColour("Title","TitleForeground1",titleForeground1);
		setColour("Title","TitleForeground2",titleForeground2);
		// The float is widened to double for storage.
		configFile.setDoubleProperty("Title","TitleTransparency",titleTransparency);
		configFile.setIntegerProperty("Title","TitleX",titleX);
		configFile.setIntegerProperty("Title","TitleY",titleY);
		configFile.setBooleanProperty("Title", "ShowTitle",showTitle);
		
		configFile.setStringProperty("Panel","PanelWallpaper",panelWallpaperPath);
		setColour("Panel","PanelBackground1",panelBackground1);
		setColour("Panel","PanelBackground2",panelBackground2);
		configFile.setDoubleProperty("Panel","PanelTransparency",panelTransparency);
		configFile.setBooleanProperty("Panel","ShowPanelWallpaper",showPanelWallpaper);
		configFile.setBooleanProperty("Panel","TilePanelWallpaper",tilePanelWallpaper);
		
		configFile.setStringProperty("Window","WindowWallpaper",frameWallpaperPath);
		setColour("Window","WindowBackground1",frameBackground1);
		setColour("Window","WindowBackground2",frameBackground2);
		configFile.setBooleanProperty("Window","ShowWindowWallpaper",showFrameWallpaper);
		configFile.setBooleanProperty("Window","TileWindowWallpaper",tileFrameWallpaper);
		configFile.setIntegerProperty("Window", "WindowState", frameState);
		configFile.setIntegerProperty("Window", "WindowX", frameX);
		configFile.setIntegerProperty("Window", "WindowY", frameY);
		configFile.setIntegerProperty("Window", "WindowWidth", frameWidth);
		configFile.setIntegerProperty("Window", "WindowHeight", frameHeight);
		
		configFile.setBooleanProperty("Button Sizes", "LinkButtonSizes", linkButtonSizes);
		configFile.setBooleanProperty("Button Sizes", "PreserveAspectRatio", preserveAspectRatio);
		configFile.setBooleanProperty("Button Sizes", "AutoResizeChanName", autoResizeChanName);
		setDimension("Button Sizes", "SourceButtonSize", sourceButtonSize);
		setDimension("Button Sizes", "DestButtonSize", destButtonSize);
		setFont("Button Sizes", "ChannelNameFont", channelNameFont);
		setFont("Button Sizes", "PortIndexFont", portIndexFont);
		setFont("Button Sizes", "RoutedSourceFont", routedSourceFont);
		setFont("Button Sizes", "SourceReferenceFont", sourceReferenceFont);
		
		configFile.setBooleanProperty("Grid Sizes", "LinkGridSizes", linkGridSizes);
		setDimension("Grid Sizes", "SourceGridSize", sourceGridSize);
		setDimension("Grid Sizes", "DestGridSize", destGridSize);
		configFile.setIntegerProperty("Grid Sizes", "SourceGridGap", sourceGridGap);
		configFile.setIntegerProperty("Grid Sizes", "DestGridGap", destGridGap);
		
		configFile.setBooleanProperty("Router Functions", "TakeEnabled", takeEnabled);
		configFile.setBooleanProperty("Router Functions", "UndoEnabled", undoEnabled);
		configFile.setIntegerProperty("Router Functions", "UndoTimeout", undoTimeout);
		
		configFile.setBooleanProperty("Router Display", "ShowPorts", showPorts);
		configFile.setBooleanProperty("Router Display", "ShowReference", showReference);
		configFile.setBooleanProperty("Router Display", "ShowProtect", showProtect);
		configFile.setBooleanProperty("Router Display", "FilterEnabled", filterEnabled);
		configFile.setBooleanProperty("Router Display", "ButtonMapView", buttonMapView);
		configFile.setBooleanProperty("Router Display", "RoutingPageDisabled", routingPageDisabled);
		configFile.setBooleanProperty("Router Display", "EditNamesDisabled", editNamesDisabled);
		configFile.setBooleanProperty("Router Display", "EditProtectDisabled", editProtectDisabled);
		configFile.setStringProperty("Router Display", "ButtonMap", buttonMap);
	}
	
	/**
	 * Loads from the remembered file; call this after the constructor to apply stored settings on
	 * top of the defaults.
	 */
	public void read() 
	{
		read(configFile);
	}
	
	public void read(String filePath) 
	{	
		read(new IniFile(filePath));
	}
	
	/**
	 * Each lookup is handed the field's current value as its fallback, so anything the file lacks
	 * keeps its default or whatever an earlier read left.
	 */
	public void read(IniFile configFile) 
	{	
		// Replaced first for the same reason as in write: getFont, getColour and getDimension read
		// through the field, not this parameter.
		this.configFile = configFile;
		// Unlike the other settings, this falls back to the fixed C:\ path rather than the field's
		// current value.
		lastSettingsPath = configFile.getStringProperty("Settings", "LastSettingsPath", "C:\\");
		password = configFile.getStringProperty("Settings", "Password", password);
		
		logoPath = configFile.getStringProperty("Logo", "LogoPath", logoPath);
		logoX = configFile.getIntegerProperty("Logo", "LogoX", logoX);
		logoY = configFile.getIntegerProperty("Logo", "LogoY", logoY);
		showLogo = configFile.getBooleanProperty("Logo", "ShowLogo", showLogo);
		
		titleText = configFile.getStringProperty("Title", "TitleText", titleText);
		titleFont = getFont("Title", "TitleFont", titleFont);
		titleBackground1 = getColour("Title", "TitleBackground1", titleBackground1);
		titleBackground2 = getColour("Title", "TitleBackground2", titleBackground2);
		titleForeground1 = getColour("Title", "TitleForeground1", titleForeground1);
		titleForeground2 = getColour("Title", "TitleForeground2", titleForeground2);
		// Stored as a double; narrowed back to float here.
		titleTransparency = (float)configFile.getDoubleProperty("Title", "TitleTransparency", titleTransparency);
		titleX = configFile.getIntegerProperty("Title", "TitleX", titleX);
		titleY = configFile.getIntegerProperty("Title", "TitleY", titleY);
		showTitle = configFile.getBooleanProperty("Title", "ShowTitle", showTitle);
		
		panelWallpaperPath = configFile.getStringProperty("Panel", "PanelWallpaper", panelWallpaperPath);
		panelBackground1 = getColour("Panel", "PanelBackground1", panelBackground1);
		panelBackground2 = getColour("Panel", "PanelBackground2", panelBackground2);
		panelTransparency = (float)configFile.getDoubleProperty("Panel", "PanelTransparency", panelTransparency);
		showPanelWallpaper = configFile.getBooleanProperty("Panel", "ShowPanelWallpaper", showPanelWallpaper);
		tilePanelWallpaper = configFile.getBooleanProperty("Panel", "TilePanelWallpaper", tilePanelWallpaper);
		
		frameWallpaperPath = configFile.getStringProperty("Window", "WindowWallpaper", frameWallpaperPath);
		frameBackground1 = getColour("Window", "WindowBackground1", frameBackground1);
		frameBackground2 = getColour("Window", "WindowBackground2", frameBackground2);
		showFrameWallpaper = configFile.getBooleanProperty("Window", "ShowWindowWallpaper", showFrameWallpaper);
		tileFrameWallpaper = configFile.getBooleanProperty("Window", "TileWindowWallpaper", tileFrameWallpaper);
		frameState = configFile.getIntegerProperty("Window", "WindowState", frameState);
		frameX = configFile.getIntegerProperty("Window", "WindowX", frameX);
		frameY = configFile.getIntegerProperty("Window", "WindowY", frameY);
		frameWidth = configFile.getIntegerProperty("Window", "WindowWidth", frameWidth);
		frameHeight = configFile.getIntegerProperty("Window", "WindowHeight", frameHeight);
		
		linkButtonSizes = configFile.getBooleanProperty("Button Sizes", "LinkButtonSizes", linkButtonSizes);
		preserveAspectRatio = configFile.getBooleanProperty("Button Sizes", "PreserveAspectRatio", preserveAspectRatio);
		autoResizeChanName = configFile.getBooleanProperty("Button Sizes", "AutoResizeChanName", autoResizeChanName);
		sourceButtonSize = getDimension("Button Sizes", "SourceButtonSize", sourceButtonSize);
		destButtonSize = getDimension("Button Sizes", "DestButtonSize", destButtonSize);
		channelNameFont = getFont("Button Sizes", "ChannelNameFont", channelNameFont);
		portIndexFont = getFont("Button Sizes", "PortIndexFont", portIndexFont);
		routedSourceFont = getFont("Button Sizes", "RoutedSourceFont", routedSourceFont);
		sourceReferenceFont = getFont("Button Sizes", "SourceReferenceFont", sourceReferenceFont);
		
		linkGridSizes = configFile.getBooleanProperty("Grid Sizes", "LinkGridSizes", linkGridSizes);
		sourceGridSize = getDimension("Grid Sizes", "SourceGridSize", sourceGridSize);
		destGridSize = getDimension("Grid Sizes", "DestGridSize", destGridSize);
		sourceGridGap = configFile.getIntegerProperty("Grid Sizes", "SourceGridGap", sourceGridGap);
		destGridGap = configFile.getIntegerProperty("Grid Sizes", "DestGridGap", destGridGap);
		
		takeEnabled = configFile.getBooleanProperty("Router Functions", "TakeEnabled", takeEnabled);
		undoEnabled = configFile.getBooleanProperty("Router Functions", "UndoEnabled", undoEnabled);
		undoTimeout = configFile.getIntegerProperty("Router Functions", "UndoTimeout", undoTimeout);
		
		showPorts = configFile.getBooleanProperty("Router Display", "ShowPorts", showPorts);
		showReference = configFile.getBooleanProperty("Router Display", "ShowReference", showReference);
		showProtect = configFile.getBooleanProperty("Router Display", "ShowProtect", showProtect);
		filterEnabled = configFile.getBooleanProperty("Router Display", "FilterEnabled", filterEnabled);
		buttonMapView = configFile.getBooleanProperty("Router Display", "ButtonMapView", buttonMapView);
		routingPageDisabled = configFile.getBooleanProperty("Router Display", "RoutingPageDisabled", routingPageDisabled);
		editNamesDisabled = configFile.getBooleanProperty("Router Display", "EditNamesDisabled", editNamesDisabled);
		editProtectDisabled = configFile.getBooleanProperty("Router Display", "EditProtectDisabled", editProtectDisabled);
		buttonMap = configFile.getStringProperty("Router Display", "ButtonMap", buttonMap);
	}
	
	/**
	 * Reads the list from the currently remembered file, so the result depends on which file the
	 * last read or write used; the freshly created empty list is handed over as the fallback.
	 */
	public ArrayList<String> getButtonMapNames()
	{
		ArrayList<String> buttonMapNames = new ArrayList<String>();
		buttonMapNames = configFile.getStringArrayProperty("ButtonMap Names", "", buttonMapNames);
		return buttonMapNames;
	}
	
	/**
	 * Writes to the same section that getButtonMapNames reads, in the remembered file; no other
	 * setting is touched.
	 */
	public void putButtonMapNames(ArrayList<String> buttonMapNames)
	{
		configFile.setStringArrayProperty("ButtonMap Names", "", buttonMapNames);
	}
	
	/**
	 * Flattens to name,style,size, where style is the Font style bit mask, e.g. bold italic gives
	 * 3. A font name that contains a comma splits into extra parts on read, and getFont then keeps
	 * its fallback.
	 */
	private void setFont(String section, String key, Font font)
	{
		String string = font.getName() + "," + font.getStyle() + "," + font.getSize();
		configFile.setStringProperty(section, key, string);
	}
	
	private Font getFont(String section, String key, Font font)
	{
		// Null is passed as the fallback so an absent key can be told apart and the caller's font
		// returned unchanged.
		String string = configFile.getStringProperty(section, key, null);
		if (string == null) return font;						
		
		String[] elements = string.split(",");		
		// A wrong part count, e.g. "Serif,0", keeps the given font; a non-numeric style or size
		// instead makes Integer.valueOf throw NumberFormatException, which is not caught. Spaces
		// after the commas cause the same exception, since the parts are not trimmed.
		if (elements.length != 3) return font;
		
		String fontName = elements[0];
		int fontStyle = Integer.valueOf(elements[1]);
		int fontSize = Integer.valueOf(elements[2]);
		
		return new Font(fontName, fontStyle, fontSize);
	}
	
	private void setColour(String section, String key, Color colour)
	{
		// Only red, green and blue are written, so any alpha is lost and getColour always rebuilds
		// an opaque Color; e.g. DEFAULT_TITLE_BACKGROUND becomes "0,53,153".
		String string = colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue();
		configFile.setStringProperty(section, key, string);
	}
	
	private Color getColour(String section, String key, Color colour)
	{
		// Same pattern as getFont: a null fallback marks an absent key, and the caller's colour is
		// returned unchanged.
		String string = configFile.getStringProperty(section, key, null);
		if (string == null) return colour;						
		
		String[] elements = string.split(",");		
		// A wrong part count keeps the given colour; non-numeric or space-padded parts throw
		// NumberFormatException from Integer.valueOf.
		if (elements.length != 3) return colour;
		
		int r = Integer.valueOf(elements[0]);
		int g = Integer.valueOf(elements[1]);
		int b = Integer.valueOf(elements[2]);
		
		// The Color constructor throws IllegalArgumentException for any part outside 0 to 255,
		// e.g. "256,0,0".
		return new Color(r, g, b);
	}
	
	private void setDimension(String section, String key, Dimension dimension)
	{
		// Written as width,height, e.g. the default button size becomes "100,50".
		String string = dimension.width + "," + dimension.height;
		configFile.setStringProperty(section, key, string);
	}
	
	private Dimension getDimension(String section, String key, Dimension dimension)
	{
		String string = configFile.getStringProperty(section, key, null);
		if (string == null) return dimension;						
		
		String[] elements = string.split(",");		
		// Needs exactly two parts; "100x50" or "100,50,1" keep the given size.
		if (elements.length != 2) return dimension;
		
		int width = Integer.valueOf(elements[0]);
		int height = Integer.valueOf(elements[1]);
		
		// A fresh object, so a size loaded from the file is not shared with any other field,
		// unlike the defaults.
		return new Dimension(width, height);
	}
}
