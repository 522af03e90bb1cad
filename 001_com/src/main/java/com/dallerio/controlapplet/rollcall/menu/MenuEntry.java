/*
 * Holds one line of a control menu: its partial and index numbers, command number, line style and
 * flags, value range and display text, plus links into a tree of parent and child entries.
 * setStyle unpacks a packed attribute value into the flag booleans and lineStyle. copyValues,
 * clone, composeString and getFileEntry copy or render those fields. The tree links are set only
 * through the package-private setParent and addChild; isHidden and isDisabled walk up that chain,
 * and getBranch walks down it to collect a whole subtree.
 */
package com.dallerio.controlapplet.rollcall.menu;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.template.TTypes;

import java.io.Serializable;
import java.util.Vector;

public class MenuEntry implements TTypes, Serializable
{
    /**
     * Bit masks for toString(int), ORed together to pick the fields composeString prints; for
     * example VIEW_NAME | VIEW_COMMAND = 0x000C prints only the name and command.
     */
    public static final int VIEW_PARTIAL    = 0x0001;
    public static final int VIEW_INDEX      = 0x0002;
    public static final int VIEW_NAME       = 0x0004;
    public static final int VIEW_COMMAND    = 0x0008;
    public static final int VIEW_LINESTYLE  = 0x0010;
    public static final int VIEW_MIN        = 0x0020;
    public static final int VIEW_MAX        = 0x0040;
    public static final int VIEW_STEP       = 0x0080;
    public static final int VIEW_SCALE      = 0x0100;
    public static final int VIEW_FORMAT     = 0x0200;
    public static final int VIEW_LINEFLAGS  = 0x0400;

    /**
     * getLineNumber subtracts this from menuIndex, and MenuExtractor passes both values back to
     * the unit when it re-requests a single menu line.
     */
    public long partialNumber;
    public long menuIndex;
    /**
     * Kept as text; hasCommandNumber treats null or "-1" as no command.
     */
    public String commandNumber;
	
    /**
     * Holds only the high-nibble bits that setStyle keeps, compared directly against the CM_
     * constants from TTypes.
     */
    public int lineStyle;			  
    public boolean hidden;
    public boolean disabled;
    public boolean cacheable;
    public boolean wraps;
    public String name;
    public String format;
    public String minVal;
    public String maxVal;
    public int stepSize;
    public int divScale;
    /**
     * When true, copyValues copies only the style and flag fields and leaves the target's name,
     * format, range, step and scale alone.
     */
    public boolean styleOnly;	
    public boolean backchan;

    /**
     * Null at the root, which is where the isHidden and isDisabled recursion stops.
     */
    private MenuEntry parent;
    /**
     * Stays null until the first addChild, so getChildren can return null and getAllChildren
     * treats null as a leaf.
     */
    private Vector<MenuEntry> children;

    /**
     * Copies into me2 and never touches me2's partialNumber, menuIndex or commandNumber, so the
     * target keeps its place and identity and only takes on this entry's look and value settings.
     */
    public void copyValues(MenuEntry me2) {
        me2.lineStyle = this.lineStyle;
        me2.hidden = this.hidden;
        me2.disabled = this.disabled;
        me2.cacheable = this.cacheable;
        me2.wraps = this.wraps;
        me2.backchan = this.backchan;
		
        if(this.styleOnly)
            return;
			
        me2.name = this.name;
        me2.format = this.format;
        me2.minVal = this.minVal;
        me2.maxVal = this.maxVal;
        me2.stepSize = this.stepSize;
        me2.divScale = this.divScale;
    }

    /**
     * Builds a fresh entry by plain field assignment; parent and children are not copied, so the
     * result starts outside any tree.
     */
    public MenuEntry clone() {
        MenuEntry clm = new MenuEntry();
		
        clm.partialNumber = this.partialNumber;
        clm.menuIndex = this.menuIndex;
        clm.commandNumber = this.commandNumber;
        clm.lineStyle = this.lineStyle;
        clm.hidden = this.hidden;
        clm.disabled = this.disabled;
        clm.cacheable = this.cacheable;
        clm.wraps = this.wraps;
        clm.name = this.name;
        clm.format = this.format;
        clm.minVal = this.minVal;
        clm.maxVal = this.maxVal;
        clm.stepSize = this.stepSize;
        clm.divScale = this.divScale;
        clm.backchan = this.backchan;
		
        return clm;
    }

    // Low nibble holds the line flags, high nibble the line style
    public void setStyle(int attrs) {
        // Bit 8 is hidden, 4 disabled, 1 cacheable and 2 wraps; for example attrs 0x39 sets hidden
        // and cacheable, leaves disabled and wraps false, and gives lineStyle 0x30.
        hidden = (attrs & 8) > 0;
        disabled = (attrs & 4) > 0;
        cacheable = (attrs & 1) > 0;
        wraps = (attrs & 2) > 0;
        // The style bits stay in place rather than being shifted down, so 0x39 yields 0x30, not 3.
        lineStyle = attrs & 0xF0;
    }
	
    public int getLineNumber() {
        // Offset of this line within its partial; for example menuIndex 1205 with partialNumber
        // 1200 gives 5. The cast keeps only the low 32 bits of the difference.
        return (int)(menuIndex - partialNumber);
    }
	
    /**
     * True for a partial-style line whose name, compared in upper case, is neither RETURN nor
     * RETURN*. Partial-style lines must therefore have a non-null name.
     */
    public boolean isPartialLink() {
        if (lineStyle == CM_PARTIAL) {
            return !(name.toUpperCase().equals("RETURN") || name.toUpperCase().equals("RETURN*"));
        } else {
            return false;
        }
    }
	
    /**
     * Complement of isPartialLink for partial-style lines; every other style returns false from
     * both methods.
     */
    public boolean isPartialReturn() {
        if (lineStyle == CM_PARTIAL) {
            return (name.toUpperCase().equals("RETURN") || name.toUpperCase().equals("RETURN*"));
        } else {
            return false;
        }
    }
	
    public boolean isListOrTile() {
        return ((lineStyle == CM_LIST) || (lineStyle ==  CM_TILED));
    }

    /**
     * Partial-style lines never report a command, whatever commandNumber holds.
     */
    public boolean hasCommandNumber() {
        if (lineStyle == CM_PARTIAL) {
            return false;
        } else {
            return ((commandNumber!= null) && !commandNumber.equals("-1"));
        }
    }

    /**
     * 0xFFFF sets every VIEW_ bit, so every field is printed.
     */
    public String toString() {
        return composeString(0xFFFF);
    }
	
    public String toString(int fields) {
        return composeString(fields);
    }
	  
    /**
     * Appends each selected field as Label=value, padded by Utility.rightPad to a fixed width so
     * rows line up. The order is fixed here whatever order the mask bits were combined in, and one
     * extra space always ends the string.
     */
    private String composeString(int fields) {
        StringBuilder sb = new StringBuilder();
        if ((fields & VIEW_PARTIAL) > 0) {
            sb.append("Partial=" + Utility.rightPad(partialNumber, 4));
            sb.append(" ");
        }
		
        if ((fields & VIEW_INDEX) > 0)  {
            sb.append("Index=" + Utility.rightPad(menuIndex, 6));
            sb.append(" ");
        }
		
        if ((fields & VIEW_NAME) > 0)  {
            sb.append("Name=" + Utility.rightPad(name, 20));
            sb.append(" ");
        }
		
        if ((fields & VIEW_COMMAND) > 0)  {
            sb.append("Command=" + Utility.rightPad(commandNumber,6));
            sb.append(" ");
        }
		
        if ((fields & VIEW_LINESTYLE) > 0)  {
            sb.append("Style=" + Utility.rightPad(printableLineStyle(), 14));
            sb.append(" ");
        }
		
        if ((fields & VIEW_MIN) > 0)  {
            sb.append("Min=" + Utility.rightPad(minVal, 7));
            sb.append(" ");
        }
				
        if ((fields & VIEW_MAX) > 0)  {
            sb.append("Max=" + Utility.rightPad(maxVal, 7));
            sb.append(" ");
        }
				
        if ((fields & VIEW_STEP) > 0)  {
            sb.append("Step=" + Utility.rightPad(stepSize, 4));
            sb.append(" ");
        }
				
        if ((fields & VIEW_SCALE) > 0)  {
            sb.append("Scale=" + Utility.rightPad(divScale, 4));
            sb.append(" ");
        }
				
        if ((fields & VIEW_FORMAT) > 0)  {
            sb.append("Format=" + Utility.rightPad(format, 10));
            sb.append(" ");
        }
				
        // One mask bit prints all four flags together.
        if ((fields & VIEW_LINEFLAGS) > 0)  {
            sb.append("Cacheable=" + Utility.rightPad(cacheable, 5));
            sb.append(" ");
            sb.append("Hidden=" + Utility.rightPad(hidden, 5));
            sb.append(" ");
            sb.append("Disabled=" + Utility.rightPad(disabled, 5));
            sb.append(" ");
            sb.append("Wraps=" + Utility.rightPad(wraps, 5));
            sb.append(" ");
        }
		
        sb.append(" ");
		
        return sb.toString();
    }
	
    /**
     * Header row whose column order matches getFileEntry exactly; Name is last in both, so any
     * change must be made in both methods.
     */
    public static String getFileEntryDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("Partial");
        sb.append(",");
        sb.append("Index");
        sb.append(",");
        sb.append("Command");
        sb.append(",");
        sb.append("Style");
        sb.append(",");
        sb.append("Min");
        sb.append(",");
        sb.append("Max");
        sb.append(",");
        sb.append("Step");
        sb.append(",");
        sb.append("Scale");
        sb.append(",");
        sb.append("Format");
        sb.append(",");
        sb.append("Cacheable");
        sb.append(",");
        sb.append("Hidden");
        sb.append(",");
        sb.append("Disabled");
        sb.append(",");
        sb.append("Wraps");
        sb.append(",");
        sb.append("Name");
		
        return sb.toString();
    }
	
    /**
     * Writes one comma-separated record in the getFileEntryDescription column order. Flags are
     * written as 1 or 0, lineStyle as its number, and null strings as "null" by string
     * concatenation. The free-text name goes last and through Utility.escapeToUnicode with the
     * separator character.
     */
    public String getFileEntry() {
        StringBuilder sb = new StringBuilder();
        sb.append(partialNumber + ",");
        sb.append(menuIndex + ",");
        sb.append(commandNumber + ",");
        sb.append(lineStyle + ",");
        sb.append(minVal + ",");
        sb.append(maxVal + ",");
        sb.append(stepSize + ",");
        sb.append(divScale + ",");
        sb.append(format + ",");
        sb.append((cacheable?1:0) + ",");
        sb.append((hidden?1:0) + ",");
        sb.append((disabled?1:0) + ",");
        sb.append((wraps?1:0) + ",");
        sb.append(Utility.escapeToUnicode(name, ','));
		
        return sb.toString();
    }
	
    /**
     * Any lineStyle value not listed falls to the default text rather than failing.
     */
    public String printableLineStyle() {
        switch (lineStyle) {
		
            case CM_STATIC:		return "CM_STATIC";
            case CM_TILED:		return "CM_TILED";
            case CM_LIST:		return "CM_LIST";
            case CM_DISPLAY:	return "CM_DISPLAY";
            case CM_BUTTON:		return "CM_BUTTON";
            case CM_LINK:		return "CM_LINK";
            case CM_EDITSTRING:	return "CM_EDITSTRING";
            case CM_NUMBER:		return "CM_NUMBER";
            case CM_HLEVEL:		return "CM_HLEVEL";
            case CM_VLEVEL:		return "CM_VLEVEL";
            case CM_HGRAPH:		return "CM_HGRAPH";
            case CM_VGRAPH:		return "CM_VGRAPH";
            case CM_CHECKBOX:	return "CM_CHECKBOX";
            case CM_DATA:		return "CM_DATA";
            case CM_PARTIAL:	return "CM_PARTIAL";
			
            case CM_XYPANEL:	return "CM_XYPANEL";
            case CM_PRESET:		return "CM_PRESET";	
            case CM_PAGELIST:	return "CM_PAGELIST";					
            case CM_WINDOW:		return "CM_WINDOW";
            case CM_GLASSTTY:	return "CM_GLASSTTY";
            case CM_DLLCTL:		return "CM_DLLCTL";				
            case CM_COMBOBOX:	return "CM_COMBOBOX";
            case CM_VSCROLLBAR:	return "CM_VSCROLLBAR";
            case CM_HSCROLLBAR:	return "CM_HSCROLLBAR";
            case CM_LISTBOX:	return "CM_LISTBOX";
            case CM_CHECKBUTTON:return "CM_CHECKBUTTON";
            case CM_EDITBOX:	return "CM_EDITBOX";
            case CM_DISPTEXT:	return "CM_DISPTEXT";
            case CM_DISPDATA:	return "CM_DISPDATA";
            case CM_SENDBUTTON:	return "CM_SENDBUTTON";
            case CM_PUSHBUTTON:	return "CM_PUSHBUTTON";
            case CM_LEFTDATA:	return "CM_LEFTDATA";
            case CM_RIGHTDATA:	return "CM_RIGHTDATA";
            case CM_LEFTTEXT:	return "CM_LEFTTEXT";
            case CM_RIGHTTEXT:	return "CM_RIGHTTEXT";
            case CM_FILESEND:	return "CM_FILESEND";
            case CM_LEFTTITLE:	return "CM_LEFTTITLE";
            case CM_RIGHTTITLE:	return "CM_RIGHTTITLE";
            case CM_CENTRETITLE:return "CM_CENTRETITLE";
            case CM_LEFTPSTRING:return "CM_LEFTPSTRING";
            case CM_RIGHTPSTRING:return "CM_RIGHTPSTRING";
            case CM_CENTREPSTRING:return "CM_CENTREPSTRING";
			
            default:			return "?????????";
        }
    }
	
    void setParent(MenuEntry parent) {
        this.parent = parent;
    }
	
    MenuEntry getParent() {
        return parent;
    }

    /**
     * Creates the vector on first use. It does not set the child's parent, so setParent must also
     * be called for isHidden and isDisabled to see the link.
     */
    void addChild(MenuEntry child) {
		
        if (children == null) {
            children = new Vector<MenuEntry>();
        }
        children.add(child);
    }
	
    Vector<MenuEntry> getChildren() {
        return children;
    }
	
    void removeChild(MenuEntry child) {
        children.remove(child);
    }
	
	
    /**
     * Collects every descendant of parent: all direct children first, then, child by child, each
     * child's own descendants. For example, if A has children B and C and B has child D, the
     * result is B, C, D. Returns null when parent has no children vector.
     */
    private Vector<MenuEntry> getAllChildren(MenuEntry parent) {
        Vector<MenuEntry> res;
		
        Vector<MenuEntry> children = parent.getChildren();
		
        if (children == null) {
            return null;
        } else {
            res = new Vector<MenuEntry>();
			
            res.addAll(children);
			
            for (MenuEntry child: children) {
                Vector<MenuEntry> rd = getAllChildren(child);
				
                if (rd !=null) {
                    res.addAll(rd);
                }
            }
        }
		
        return res;
    }
	
    /**
     * Always returns a non-null vector with this entry first; a leaf gives a one-element vector.
     */
    public Vector<MenuEntry> getBranch() {
        Vector<MenuEntry> res;
        Vector<MenuEntry> all;
		
        res = new Vector<MenuEntry>();
        res.add(this);
		
        all = getAllChildren(this);
		
        if (all == null) {
            return res;
        }
		
        res.addAll(all);
		
        return res;
    }
	
    /**
     * True if this entry or any ancestor is hidden; for example, a child of a hidden parent
     * reports hidden even when its own flag is false.
     */
    public boolean isHidden() {
        if (parent == null) {
            return hidden;
        } else {
            return hidden || parent.isHidden();
        }
    }
	
    /**
     * Same upward walk as isHidden, applied to the disabled flag.
     */
    public boolean isDisabled() {
        if (parent == null) {
            return disabled;
        } else {
            return disabled || parent.isDisabled();
        }
    }
}
