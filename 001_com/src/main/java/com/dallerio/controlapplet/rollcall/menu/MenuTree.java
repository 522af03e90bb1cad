/*
 * Turns a flat list of menu entries into a tree by setting child and parent links between them;
 * the entries themselves stay in list order as this list's contents. createHierarchy makes two
 * passes: the first indexes every entry by menu index and groups entries by partial number, the
 * second gives each partial-link entry the whole referenced partial as children, and each list or
 * tile entry the entries that follow it by index. Problems are logged rather than thrown, and the
 * unit text only labels those log messages.
 */
package com.dallerio.controlapplet.rollcall.menu;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MenuTree extends ArrayList <MenuEntry> {

	private static Logger logger = Logger.getLogger(MenuTree.class);
	/**
	 * Empty when no element is given; used only in log messages.
	 */
	private String unitInfo;
		
	public MenuTree(Vector <MenuEntry> menuLines) {
		super(menuLines);
		unitInfo = "";
		createHierarchy();
	}

	public MenuTree(Vector <MenuEntry> menuLines, RollCallElement element) {
		super(menuLines);
		if(element == null) {
			unitInfo = "";
		}
		else {
			unitInfo = element.toString();
		}
		createHierarchy();
	}

	private void createHierarchy() {
		
       	// Keyed by menu index, so list children can be looked up as parentIndex+1, +2 and so on.
       	TreeMap <Long,MenuEntry> indexMap = new TreeMap <Long,MenuEntry> ();
       	
       	PartialCollection partials = new PartialCollection();
       	
		for(MenuEntry menuLine: this) {
			
      		// put the menuLine in a TreeMap for searching
      		indexMap.put(menuLine.menuIndex,menuLine);
      		  		
      		// put the menuLine in the partial it belongs to
      		long partialNumber = menuLine.partialNumber;
      		// Creates the group the first time a partial number is seen, so every entry ends up in
      		// exactly one group.
      		if(!partials.containsKey(partialNumber)) {
      			partials.put(partialNumber, new Partial());
      		}
      		partials.get(partialNumber).add(menuLine);
		}

		// The second pass runs only after both maps are complete, so a link may point to a partial
		// or index that appears later in the list.
		for(MenuEntry menuLine: this) {
	
      		if(menuLine.isPartialLink()) {
      			
      			// guard against looping if the partial links to itself
      			long partialNumber = Long.parseLong(menuLine.commandNumber);
      			// For a partial link, commandNumber holds the number of the target partial;
      			// pointing at its own partial would make the entry its own ancestor.
      			if(partialNumber == menuLine.partialNumber) {
      				logger.error("Circular partial reference:\nUnit = " + unitInfo + "\nMenu Line = " + menuLine);
      				continue;
      			}
      			
      			// get the tree for this partial
      			Partial partial = partials.get(partialNumber);
      			if(partial == null) {
      				logger.error("Reference to non-existent partial:\nUnit = " + unitInfo + "\nMenu Line = " + menuLine);
      				continue;
      			}
      			// Each partial is attached under at most one link; a second link to it is logged
      			// and gets no children.
      			if(partial.processed) {
      				logger.warn("Duplicate partial reference:\nUnit = " + unitInfo + "\nMenu Line = " + menuLine);
      				continue;
      			}
      			
      			// add the nodes to the list of children
      			for(MenuEntry node: partial) {
      				menuLine.addChild(node);
      				node.setParent(menuLine);
      			}
      			partial.processed = true;
      		}
      		else {
          		if(menuLine.isListOrTile()) {
          			long parentIndex = menuLine.menuIndex;
    		 		// stepSize holds the child count here. Example: an entry at index 10 with
    		 		// stepSize 3 takes the entries at 11, 12 and 13; if 12 is absent it keeps only
    		 		// 11 and logs the error.
    		 		int childCount = menuLine.stepSize;
    		 		for(int i=1;i<=childCount;++i) {
    		 			MenuEntry child = indexMap.get(parentIndex+i);
    		 			if(child == null) {
    		 				logger.error("Unexpected end of list:\nUnit = " + unitInfo + "\nMenu Line = " + menuLine);
    		 				break;
    		 			}
    		 			menuLine.addChild(child);
    		 			child.setParent(menuLine);
    		 		}
          		}
      		}
		}
	}
	
	@SuppressWarnings("unused")
	private void printNode(
			MenuEntry currentNode, 
			int indent,
			ArrayList <Long> processedNodes) {
		
		// Indices are recorded before recursing, so a node reached again through another parent is
		// printed only once.
		processedNodes.add(currentNode.menuIndex);
		System.out.println(Utility.rightPad("", indent) + currentNode.toString());
		Vector<MenuEntry> children = currentNode.getChildren();
		if(children == null)  {
			return;
		}
		indent = indent + 2;
		for(MenuEntry child: children) {
			if(processedNodes.contains(child.menuIndex)) {
				continue;
			}
			printNode(child,indent,processedNodes);
		}
	}
	
	private class PartialCollection extends HashMap <Long,Partial> {
		
	}
	
	private class Partial extends Vector <MenuEntry> {
		
		boolean processed = false;
	}
}
