package com.dallerio.controlapplet.rollcall.upgrade;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.StringNumericComparator;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Singleton holding the releases per unit ID, loaded from SoftwareReleases.xml in the upgrade
 * directory; every add or delete rewrites the whole file, unless the stored file could not be read.
 */
public class UpgradeDatabase {
	/*---------------------------- Specifications -----------------------------*/

	private static final String ROOT_ELEMENT = "software_releases";
	private static final String MODULAR_ELEMENT = "modular";
	private static final String UNIT_ELEMENT = "unit";
	private static final String ID_ATTRIBUTE = "id";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String RELEASE_ELEMENT = "release";
	private static final String VERSION_ELEMENT = "version";
	private static final String MAJOR_ATTRIBUTE = "major";
	private static final String MINOR_ATTRIBUTE = "minor";
	private static final String ALPHA_ATTRIBUTE = "alpha";
	private static final String CMDSET_ATTRIBUTE = "cmdset";
	private static final String HARDWARE_VERSION_ATTRIBUTE = "hardware";
	private static final String INSTALLATION_ELEMENT = "installation";
	private static final String PACKAGE_NAME_ELEMENT = "package_name";
	private static final String DESCRIPTION_ELEMENT = "description";

	// Whether the XML Schema file has already been written
	private static boolean schemaWritten = false;

	/*---------------------+ Class Element +----------------------------*/

	private static UpgradeDatabase instance;

	/*---------------------+ Member Variables +-------------------------*/

	private TreeMap<String, ArrayList<ModularRelease>> modularReleases;

	// Set when an existing releases file could not be parsed, so it is not overwritten
	private boolean readFailed = false;

	/*-------------------------+ Constructors +-------------------------*/

	private UpgradeDatabase() {
		// Unit IDs are ordered by StringNumericComparator. The file is read during construction,
		// so getInstance always returns loaded data.
		modularReleases = new TreeMap<String, ArrayList<ModularRelease>>(new StringNumericComparator());
		readXMLFile();
	}

	/**
	 * Returns the instance of the UpgradeDatabase. <br>
	 * This is a singleton class, so there should be only one instance per
	 * application.
	 * 
	 * @return the instance of the UpgradeDatabase
	 */
	public synchronized static UpgradeDatabase getInstance() {
		// Synchronized so that concurrent first calls still create only one instance.
		if (instance == null)
			instance = new UpgradeDatabase();
		return instance;
	}

	/**
	 * Method for cloning the UpgradeDatabase; a Clone of this class does not make
	 * any sense, since this class should be the only instance in the whole
	 * application (Singleton)
	 * 
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/*--------------------------+ Accessors +-------------------------*/

	public static String getDefaultUpgradeDirectory() {
		return IOHandler.getClientHome() + "upgrade" + File.separator;
	}

	/*--------------------------+ Methods +---------------------------*/

	public DefaultMutableTreeNode getSoftwareReleaseTreeModel() {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode("Software Releases");
		// Add all modular units
		Set keys = modularReleases.keySet();
		if (keys == null) {
			return node;
		}

		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(id);
			node.add(childNode);
			// Add all software releases
			ArrayList<ModularRelease> list = modularReleases.get(id);
			Iterator iter2 = list.iterator();
			while (iter2.hasNext()) {
				ModularRelease release = (ModularRelease) iter2.next();
				// The leaves hold the ModularRelease itself, and its toString is the displayed
				// label.
				DefaultMutableTreeNode childNode2 = new DefaultMutableTreeNode(release);
				childNode.add(childNode2);
			}
		}

		return node;
	}

	public Vector<ModularRelease> getAvailableInstallations(String unitID) {
		Vector<ModularRelease> relInst = new Vector<ModularRelease>();
		ArrayList<ModularRelease> userReleases;
		// If no ID is given, add all releases
		if (unitID == null) {
			// A null ID collects every unit's releases in key order.
			for (String key : modularReleases.keySet()) {
				relInst.addAll(modularReleases.get(key));
			}
			return relInst;
		}

		userReleases = modularReleases.get(unitID);
		if (userReleases == null) {
			return relInst;
		}

		// The Vector is new, so changing it does not change the database, but the release objects
		// are shared.
		for (ModularRelease release : userReleases) {
			relInst.add(release);
		}

		return relInst;
	}

	/**
	 * Gets a list of all installation possibilities given a specific unit id, and
	 * the hardwareVersion
	 * 
	 * @param unitID the unit id; if null, the releases of all unit ids in the
	 *          database are considered
	 * @param hardwareVersion the hardware version; releases without a hardware
	 *          version always match
	 * @return a list of all the software release installation packages
	 */
	public Vector<ModularRelease> getAvailableInstallations(String unitID, String hardwareVersion) {
		Vector<ModularRelease> totalInstallations = getAvailableInstallations(unitID);

		Vector<ModularRelease> returnInstallations = new Vector<ModularRelease>();
		// Go through all the installations to find the wanted hardwareVersion
		Iterator iterator = totalInstallations.iterator();
		while (iterator.hasNext()) {
			ModularRelease release = (ModularRelease) iterator.next();
			// Compare hardwareVersion, if equal add to list
			String hwVersion = release.getHardwareVersion();
			// A null hardwareVersion argument matches only releases that have no hardware version.
			if (hwVersion == null || hwVersion.equals(hardwareVersion)) {
				returnInstallations.add(release);
			}
		}

		return returnInstallations;
	}

	public ModularRelease getInstallation(String unitID, String softwareVersion, String hardwarePackage) {
		ArrayList<ModularRelease> relList = modularReleases.get(unitID);
		if (relList != null) {
			for (ModularRelease release : relList) {
				// Returns the first match in list order, which is newest-first after any read or
				// write.
				if (release.isSameVersion(softwareVersion, hardwarePackage)) {
					return release;
				}
			}
		}

		return null;
	}

	public void addInstallation(String unitID, String softwareVersion, String hardwareVersion, String installation, String packageName, String description) {
		ArrayList<ModularRelease> relList = modularReleases.get(unitID);
		if (relList == null) {
			relList = new ArrayList<ModularRelease>();
		}

		ModularRelease release = new ModularRelease(unitID);
		// There is no duplicate check, so adding the same version twice stores two entries.
		release.setSoftwareVersion(softwareVersion);
		release.setHardwareVersion(hardwareVersion);
		release.setInstallation(installation);
		release.setPackageName(packageName);
		if (description != null) {
			// The description is just a filename without path, but since we need the
			// entire path, we append the filename onto the release directory
			String parent = Utils.getParentPath(installation);
			ExtendedFile desc = new ExtendedFile(parent, description);
			try {
				description = desc.getCanonicalPath();
				release.setReleaseFile(description);
			} catch (IOException ex) {
				// Fail silently here, we can live without the description
			}
		}
		// Add the release to the list
		relList.add(release);
		// Remap the unitID to the new list
		modularReleases.put(unitID, relList);

		// Write the listing out to the xml file
		writeXMLFile();
	}

	public ModularRelease deleteInstallation(String unitID, String softwareVersion, String hardwareVersion) {
		ArrayList<ModularRelease> relList = modularReleases.get(unitID);
		if (relList == null) {
			return null;
		}

		// Find out the release, to be returned
		ModularRelease release = null;
		for (ModularRelease currRelease : relList) {
			if (currRelease.isSameVersion(softwareVersion, hardwareVersion)) {
				release = currRelease;
				break;
			}
		}
		// If we did not find a software release with the given values, return null
		if (release == null) {
			return null;
		}

		// Remove the release
		relList.remove(release);
		// Write the listing out to the xml file
		writeXMLFile();

		return release;
	}

	/*---------------------------+ XML Methods +--------------------------------*/

	/**
	 * Reads an XML File, which should be stored in
	 * {IOHandler.getClientHome()}/upgrade/ .<br>
	 * It stores all information parsed to the UpgradeDatabase class, where it can
	 * be retrieved again with different methods. IO and XML errors are ignored.
	 */
	private void readXMLFile() {
		String upgradeDirectory;
		String schemaName;
		String schemaContent;
		File schemaFile;
		File inputFile;
		String inputContent;
		Document doc;

		// First get the path of the 'upgrade' directory
		upgradeDirectory = getDefaultUpgradeDirectory();
		schemaName = upgradeDirectory + File.separator + "SoftwareReleases.xsd";
		schemaFile = new ExtendedFile(schemaName);

		File file = new ExtendedFile(upgradeDirectory);
		// If this directory doesn't exists, create it
		if (!file.exists()) {
			// A new directory has no file to read, so nothing is loaded and the schema is not
			// written in this run; it is written on the next start before the XML is read.
			file.mkdirs();
			return;
		}

		// Now create the Schema file in this directory, so we can check against it
		if (!schemaWritten) {
			// Get the description of the software releases file
			schemaContent = IOHandler.readTextFile("SoftwareReleases.xsd", IOHandler.RELATIVE_CLASSROOT);
			try {
				IOHandler.writeTextFile(schemaFile.getAbsolutePath(), schemaContent);
				// The flag is static, so the schema is copied at most once per process; a failed
				// write leaves the database empty.
				schemaWritten = true;
			} catch (IOException ex) {
				return;
			}
		}

		// The xml file is called SoftwareReleases.xml
		inputFile = new ExtendedFile(upgradeDirectory + File.separator + "SoftwareReleases.xml");

		if (!inputFile.exists()) {
			// Fail silently, there are no stored releases yet
			return;
		}

		inputContent = IOHandler.readTextFile(inputFile.getPath(), IOHandler.ABSOLUTE_PATH);

		StringReader reader = new StringReader(inputContent);
		// Validation needs the local schema copy; SchemaResolver sends every entity lookup to it.
		SAXBuilder builder = new SAXBuilder(true); // builder with validation
		// Set the EntityResolver in order to correctly resolve the namespace
		// reference for the schema definition
		builder.setEntityResolver(new SchemaResolver());
		// Turn on schema validation
		builder.setFeature("http://apache.org/xml/features/validation/schema", true);
		try {
			// Any parse or validation error leaves the database empty.
			doc = builder.build(reader);
		} catch (JDOMException ex) {
			readFailed = true;
			return;
		} catch (IOException ex) {
			readFailed = true;
			return;
		}

		// Get all module sections
		Element root = doc.getRootElement();
		Element modular = root.getChild(MODULAR_ELEMENT);
		List units = modular.getChildren(UNIT_ELEMENT);
		for (Iterator i = units.iterator(); i.hasNext();) {
			Element unit = (Element) i.next();
			ArrayList<ModularRelease> releases = new ArrayList<ModularRelease>();
			// Get all the releases in this unit
			List installations = unit.getChildren(RELEASE_ELEMENT);
			for (Iterator j = installations.iterator(); j.hasNext();) {
				Element release = (Element) j.next();
				ModularRelease modRelease = new ModularRelease(unit.getAttributeValue(ID_ATTRIBUTE));
				modRelease.setUnitType(unit.getAttributeValue(TYPE_ATTRIBUTE));
				Element version = release.getChild(VERSION_ELEMENT);
				// The alpha attribute is read as a decimal character code, e.g. "98" becomes "b".
				modRelease.setSoftwareVersion(version.getAttributeValue(MAJOR_ATTRIBUTE), version.getAttributeValue(MINOR_ATTRIBUTE), Character.toString((char) Integer
						.parseInt(version.getAttributeValue(ALPHA_ATTRIBUTE))),
						version.getAttributeValue(CMDSET_ATTRIBUTE));
				modRelease.setHardwareVersion(version.getAttributeValue(HARDWARE_VERSION_ATTRIBUTE));

				Element install = release.getChild(INSTALLATION_ELEMENT);
				modRelease.setInstallation(install.getValue());

				// If available, set optional values too
				Object obj = release.getChild(PACKAGE_NAME_ELEMENT);
				if (obj != null) {
					install = (Element) obj;
					modRelease.setPackageName(install.getValue());
				}
				obj = release.getChild(DESCRIPTION_ELEMENT);
				if (obj != null) {
					install = (Element) obj;
					modRelease.setReleaseFile(install.getValue());
				}

				releases.add(modRelease);
			}
			// Sort the list and put it in the database
			Collections.sort(releases, ModularRelease.getComparator());
			// If two unit elements share an ID, the later one replaces the earlier.
			modularReleases.put(unit.getAttributeValue(ID_ATTRIBUTE), releases);
		}

		return;
	}

	/**
	 * Writes out information about the modular releases lists to the xml file
	 */
	private void writeXMLFile() {
		Set keys = modularReleases.keySet();
		if (keys == null || readFailed) {
			return;
		}

		// Root element of the Software Releases
		Element root = new Element(ROOT_ELEMENT);
		root.setAttribute("noNamespaceSchemaLocation", "SoftwareReleases.xsd", Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
		// Modular Element; add any unit elements as children
		Element modular = new Element(MODULAR_ELEMENT);
		root.addContent(modular);

		// Add each unit element
		for (Iterator i = keys.iterator(); i.hasNext();) {
			String id = (String) i.next();

			ArrayList<ModularRelease> list = modularReleases.get(id);
			// If the list is null or no items in it, don't add any element to the
			// xml file
			if (list == null || list.size() == 0) {
				continue;
			}
			// Sort the releases
			Collections.sort(list, ModularRelease.getComparator());
			// Get the unit type from any software release
			ModularRelease rel = list.get(0);
			Element unit = new Element(UNIT_ELEMENT);
			unit.setAttribute(ID_ATTRIBUTE, id);
			// The type is taken from the first release; getUnitType may derive it from the ID.
			unit.setAttribute(TYPE_ATTRIBUTE, rel.getUnitType());
			modular.addContent(unit);

			// Add each release element
			for (Iterator j = list.iterator(); j.hasNext();) {
				rel = (ModularRelease) j.next();
				unit.addContent(createReleaseElement(rel));
			}
		}

		ExtendedFileOutputStream eos = null;
		OutputStreamWriter writer = null;
		try {
			// Replaces the whole file with the current in-memory state.
			eos = new ExtendedFileOutputStream(getDefaultUpgradeDirectory() + File.separator + "SoftwareReleases.xml");
			writer = new OutputStreamWriter(eos);

			XMLOutputter serializer = new XMLOutputter();
			Format format = Format.getPrettyFormat();
			format.setIndent("  ");
			serializer.setFormat(format);

			// Write errors are ignored, and the in-memory changes stay in place even if the file
			// was not updated.
			serializer.output(new Document(root), writer);
			writer.close();
		} catch (FileNotFoundException ex) {
			// Fail silently, manual check of the xml file might be necessary
		} catch (IOException ex) {
			// Fail silently, the only reason to get here should be a wrong writing to
			// the stream, or the writer's close didn't work
		} finally {
			try {
				if (writer != null) {
					writer.close();
				} else if (eos != null) {
					eos.close();
				}
			} catch (IOException ex) {
				// Ignore close errors
			}
		}
	}

	/**
	 * Creates a JDOMElement from a ModularRelease
	 * 
	 * @param rel the release to be parsed to an xml element
	 * @return the new xml element with content from rel
	 */
	public Element createReleaseElement(ModularRelease rel) {
		Element release = new Element(RELEASE_ELEMENT);
		Element ver = new Element(VERSION_ELEMENT);
		JRCVersionStr version = rel.getJrcVersion();
		ver.setAttribute(MAJOR_ATTRIBUTE, String.valueOf(version.getMajor()));
		ver.setAttribute(MINOR_ATTRIBUTE, String.valueOf(version.getMinor()));
		ver.setAttribute(ALPHA_ATTRIBUTE, String.valueOf(version.getAlpha()));
		ver.setAttribute(CMDSET_ATTRIBUTE, String.valueOf(version.getCmdSet()));
		if (rel.getHardwareVersion() != null) {
			ver.setAttribute(HARDWARE_VERSION_ATTRIBUTE, rel.getHardwareVersion());
		}
		release.addContent(ver);

		Element install = new Element(INSTALLATION_ELEMENT);
		install.setText(rel.getInstallation());
		release.addContent(install);

		// Add optional fields
		if (rel.getPackageName() != null) {
			install = new Element(PACKAGE_NAME_ELEMENT);
			install.setText(rel.getPackageName());
			release.addContent(install);
		}
		if (rel.getReleaseFile() != null) {
			install = new Element(DESCRIPTION_ELEMENT);
			install.setText(rel.getReleaseFile());
			release.addContent(install);
		}
		return release;
	}

	/*----------------------------+ Inner Classes +---------------------------*/

	// Resolves every entity to the local schema file
	private class SchemaResolver implements EntityResolver {
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			// Every entity, whatever its system id, resolves to the local schema copy.
			return new InputSource(new ExtendedFileInputStream(getDefaultUpgradeDirectory() + File.separator + "SoftwareReleases.xsd"));
		}
	}
}
