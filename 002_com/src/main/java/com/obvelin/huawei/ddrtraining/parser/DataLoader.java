/*
 * Reads an XML training script into a Training object and stops at the first structural or value
 * error with a checked exception naming the offending element. loadScript parses the file and
 * hands the root to fillTraining. fillTraining validates the mode, collects the commands, then
 * descends loops, loop, group, registergroup and register, and each level builds its model object
 * and adds it to its parent. The mode chosen at the root decides which checks run below it: bit
 * mode requires a key register in every loop and honours a max register on each loops element,
 * while byte mode skips both. Every list-type child fetched through getElements must occur at
 * least once.
 */
package com.obvelin.huawei.ddrtraining.parser;

import com.obvelin.huawei.ddrtraining.log.HiLogger;
import com.obvelin.huawei.ddrtraining.model.Group;
import com.obvelin.huawei.ddrtraining.model.Loop;
import com.obvelin.huawei.ddrtraining.model.Loops;
import com.obvelin.huawei.ddrtraining.model.Register;
import com.obvelin.huawei.ddrtraining.model.RegisterGroup;
import com.obvelin.huawei.ddrtraining.model.Training;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 解析Xml文件加载Training命令
 *
 */
public class DataLoader {
	/**
	 * Encoding handed to the SAX reader for the script.
	 */
	public static final String CHARSET = "UTF-8";
	/**
	 * root node
	 */
	static final String TRAINING = "training";
	/**
	 * the use-ko-command attribute
	 */
	static final String USE_KO = "usekocommand";
	/**
	 * the ko-command attribute
	 */
	static final String KO_COMMAND = "kocommand";
	/**
	 * sub-element of training
	 */
	static final String COMMANDS = "commands";
	/**
	 * sub-element of commands
	 */
	static final String COMMAND = "command";
	/**
	 * sub-element of training
	 */
	static final String LOOPS = "loops";
	/**
	 * sub-element of loops
	 */
	static final String LOOP = "loop";

	/**
	 * attribute of command
	 */
	static final String VALUE = "value";
	/**
	 * sub-element of loop
	 */
	static final String GROUP = "group";
	// element of group
	static final String REGISTER_GROUP = "registergroup";
	// element of registergroup
	static final String REGISTER = "register";
	// attribute of loop
	static final String DESCRIPTION = "description";
	/**
	 * attribute of registergroup
	 */
	static final String SEQUENCE = "sequence";
	/**
	 * attribute of registergroup
	 */
	static final String DEFAULT_VALUE = "defaultvalue";
	static final String START = "start";
	static final String END = "end";

	/**
	 * attribute of register
	 */
	static final String ADDRESS = "address";
	/**
	 * attribute of registergroup
	 */
	static final String MAX_VALUE = "maxvalue";

	/**
	 * attribute of register
	 */
	static final String NAME = "name";
	/**
	 * attribute of registergroup
	 */
	static final String INIT_VALUE = "initvalue";
	/**
	 * Matches 0x followed by one to eight hex digits, so "0x1F" passes while "0X1F", "0x" and
	 * "0x123456789" fail; matches() requires the whole string to fit.
	 */
	static final Pattern HEX_PATTERN = Pattern
			.compile("0x[0-9a-fA-F]{1,8}");
	/**
	 * attribute of training
	 */
	static final String TRAINING_MODE = "mode";
	/**
	 * attribute of registergroup
	 */
	static final String MIN_VALUE = "minvalue";
	/**
	 * Accepted values of the mode attribute, compared after trimming and case-sensitively, so
	 * "Bit" is rejected.
	 */
	static final String BYTE_TRAINING ="byte";
	static final String BIT_TRAINING ="bit";
	
	/**
	 * attribute of loops, the max register of training
	 */
	static final String MAX_REGISTER = "max";
	/**
	 * attribute of loop, the key register of training
	 */
	static final String KEY_REGISTER = "key";

	/**
	 * Parses the file and returns a fully populated Training; any failure propagates as an
	 * exception and no partial result is returned.
	 */
	public static Training loadScript(File file) throws ScriptException,
			DocumentException, InvalidValueException,
			MissingElementException, MissingAttributeException,
			UndefinedRegisterException {
		SAXReader saxReader = new SAXReader();
		saxReader.setEncoding(CHARSET);
		// do not resolve external entities of the script
		try {
			// If the underlying parser does not support either feature, the load stops here as a
			// DocumentException before the file is read.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ex) {
			throw new DocumentException(ex.getMessage(), ex);
		}
		// Malformed XML or an unreadable file surfaces here as a DocumentException.
		Document document = saxReader.read(file);
		Training training = new Training();
		// 根节点
		Element trainingElement = document.getRootElement();
		// fill up the training data
		fillTraining(training, trainingElement);
		return training;
	}

	private static void fillTraining(Training training,
			Element element) throws InvalidValueException,
			MissingElementException, MissingAttributeException,
			ScriptException, UndefinedRegisterException {
           //must be training
		if (!TRAINING.equalsIgnoreCase(element.getName())) {
			throw new ScriptException("No element:\t"
					+ TRAINING);
		}
		// An absent mode leaves the Training default in place; only an explicit "bit" clears the
		// byte flag. The flag must be settled before addLoopsNode, which reads it.
		String type=getValue(element,TRAINING_MODE);
		if(type!=null){
			if(!type.trim().equals(BYTE_TRAINING)&&!type.trim().equals(BIT_TRAINING)){
				throw new InvalidValueException(element, TRAINING_MODE,
						"it must be byte or bit");
			}else if(type.trim().equals(BIT_TRAINING)){
				training.setByteTraining(false);
			}
		}
		//get the commands
		addCommandNode(element,training);
		//get the loops node 
		addLoopsNode(element,training);
	}

	/**
	 * loading Training command
	 * @param element
	 * @param training
	 * @throws MissingElementException
	 * @throws MissingAttributeException
	 * @throws InvalidValueException
	 */
	@SuppressWarnings("rawtypes")
	private static void addCommandNode(Element element,
			Training training) throws MissingElementException,
			MissingAttributeException, InvalidValueException {
		// Requires a commands element with at least one command child, and only the first commands
		// element is read. Each value must contain non-whitespace text and is stored as written,
		// untrimmed, in document order.
		Element es = getElement(element, COMMANDS);
		List elements = getElements(es, COMMAND);
		Element e = null;
		Iterator itr = elements.iterator();
		while (itr.hasNext()) {
			e = (Element) itr.next();
			String command = getAttributeValue(e, VALUE);
			if (command.trim().isEmpty()) {
				throw new InvalidValueException(e, VALUE,
						"it is not empty");
			}
			training.getCommands().add(command);
		}
	}

	/**
	 * loading nested loops
	 * @param trainingElement
	 * @param training
	 * @throws MissingElementException
	 * @throws InvalidValueException
	 * @throws ScriptException
	 * @throws MissingAttributeException
	 * @throws UndefinedRegisterException
	 */
	@SuppressWarnings("rawtypes")
	private static void addLoopsNode(Element trainingElement,
			Training training) throws MissingElementException,
			InvalidValueException, ScriptException,
			MissingAttributeException, UndefinedRegisterException {
		// Every loops child is loaded in document order, and at least one must exist.
		List loopsElements = getElements(trainingElement, LOOPS);
		Element e = null;
		Loops loops = null;
		Iterator iter = loopsElements.iterator();
		while (iter.hasNext()) {
			e = (Element) iter.next();
			loops = loadLoops(e,training.isByteTraining());
			training.getLoopsList().add(loops);
		}
	}

	/**
	 * loading the loops element
	 * @param e
	 * @param isByteTraining 
	 * @throws InvalidValueException
	 * @throws MissingElementException
	 * @throws ScriptException
	 * @throws MissingAttributeException
	 * @throws UndefinedRegisterException
	 */
	@SuppressWarnings("rawtypes")
	private static Loops loadLoops(Element e, boolean isByteTraining) throws InvalidValueException,
			MissingElementException, ScriptException,
			MissingAttributeException, UndefinedRegisterException {
		Loops loops=new Loops();
		// Only bit training reads the max attribute. When it is absent there is no max register;
		// when it is present but empty, loading fails.
		if(!isByteTraining){
			String maxRegister=getValue(e, MAX_REGISTER);
		     if(maxRegister!=null){
		    	 if(maxRegister.isEmpty()){
		    		 throw new InvalidValueException(e, MAX_REGISTER,
								"max register should not be empty");
		    	 }
		    	 loops.setRegister(maxRegister);
		     }
		}
		List loopList = getElements(e, LOOP);
		Element loopElement = null;
		Loop loop = null;
		Iterator iter = loopList.iterator();
		while (iter.hasNext()) {
			loopElement = (Element) iter.next();
			// The Loops object is passed down so each loop can check the max register set above.
			loop = loadLoop(loopElement, isByteTraining, loops);
			if (loop == null) {
				continue;
			}
			loops.getLoops().add(loop);
		}
		return loops;
	}

	/**
	 * loading the loop element
	 * @param loopElement
	 * @param isByteTraining 
	 * @param loops 
	 * @throws ScriptException
	 * @throws MissingAttributeException
	 * @throws InvalidValueException
	 * @throws MissingElementException
	 * @throws UndefinedRegisterException
	 */
	private static Loop loadLoop(Element loopElement, boolean isByteTraining, Loops loops)
			throws ScriptException, MissingAttributeException,
			InvalidValueException, MissingElementException,
			UndefinedRegisterException {
		Loop loop = new Loop();
		// the description attribute
		String desc = getAttributeValue(loopElement, DESCRIPTION);
		if (desc.isEmpty()) {
			throw new InvalidValueException(loopElement,
					DESCRIPTION, "It should not be empty");
		}
		loop.setDescription(desc);
		// the sub-elements of loopElements: group
		List<?> groupList = getElements(loopElement, GROUP);
		// add the register of loop to specified list
		String[] split = desc.split(",");
		// skip the element of index 0
		for (int i = 1; i < split.length; i++) {
			String registerName = split[i].trim();
			if(registerName.length()==0)continue;
			loop.getRegisterNames().add(registerName);
		}
		// group
		Group group = null;
		// Groups are loaded after the names are known, because every register inside them must be
		// one of these names.
		for (Object obj : groupList) {
			group = loadGroup((Element) obj, loop.getRegisterNames());
			if (group == null)
				continue;
			loop.getGroups().add(group);
		}
		//有些寄存器没有模式区间
		HashMap<String, Register> mappings = new HashMap<>();
		for (String rname : loop.getRegisterNames()) {
			mappings.put(rname, null);
		}
		for (Register r : loop.getRegisterList()) {
			if(mappings.containsKey(r.getName())){
				mappings.put(r.getName(), r);
			}
		}
		// A listed but undefined name only logs a warning, and loading continues.
		for (String rname : loop.getRegisterNames()) {
			if(mappings.get(rname)==null){
				HiLogger.warningln("\r\n[Warning]:The register "+rname+" of description attribute is not defined for "+loopElement.getUniquePath());
			}
		}
		// In bit mode the loops-level max register must be defined in every loop of that loops
		// element, because this check runs once per loop.
		if (!isByteTraining && loops.getRegister() != null) {
			String maxRegister = loops.getRegister();
			if(mappings.get(maxRegister)==null){
				throw new UndefinedRegisterException(loopElement, maxRegister, "the max register is not defined in register list of current loop");
			}
		}
		// Bit training also requires a non-empty key attribute naming a register defined in this
		// loop; byte training ignores the attribute.
		if(!isByteTraining){
			String mainRegister=getAttributeValue(loopElement,KEY_REGISTER);
			if(mainRegister.isEmpty()){
				throw new InvalidValueException(loopElement,KEY_REGISTER, "it should not be  empty");
			}
			if(mappings.get(mainRegister)==null){
				throw new UndefinedRegisterException(loopElement, mainRegister, "the key register is not defined in register list of current loop");
			}
			loop.setMainRegister(mainRegister);
		}
		return loop;
	}

	/**
	 * loading the group element.
	 * @param groupElement
	 * @param registerNames
	 * @throws MissingElementException
	 * @throws ScriptException
	 * @throws InvalidValueException
	 * @throws MissingAttributeException
	 * @throws UndefinedRegisterException
	 */
	@SuppressWarnings("rawtypes")
	private static Group loadGroup(Element groupElement,
			List<String> registerNames)
			throws MissingElementException, ScriptException,
			InvalidValueException, MissingAttributeException,
			UndefinedRegisterException {
		// A group must contain at least one registergroup, and the registergroups are added in
		// document order.
		List registerGroupList = getElements(groupElement, REGISTER_GROUP);
		Group group = new Group();
		RegisterGroup registerGroup = null;
		Iterator iter = registerGroupList.iterator();
		while (iter.hasNext()) {
			registerGroup = loadRegisterGroup((Element) iter.next(),
					registerNames);
			if (registerGroup == null) {
				continue;
			}
			group.getRegisterGroups().add(registerGroup);
		}
		return group;
	}

	/**
	 * loading register group.
	 * @param registerGroupELement
	 * @param registerNames
	 * @throws ScriptException
	 * @throws InvalidValueException
	 * @throws MissingAttributeException
	 * @throws MissingElementException
	 * @throws UndefinedRegisterException
	 */
	@SuppressWarnings({ "rawtypes"})
	private static RegisterGroup loadRegisterGroup(
			Element registerGroupELement,List<String> registerNames)
			throws ScriptException, InvalidValueException,
			MissingAttributeException, MissingElementException,
			UndefinedRegisterException {
		RegisterGroup rg = new RegisterGroup();
		// ---------------set InitValue---------------
		String initvalue = getValue(registerGroupELement, INIT_VALUE);
		if (initvalue != null && !initvalue.isEmpty()) {
			try {
				if (!initvalue.trim().toLowerCase().matches("true|false")) {
					throw new IllegalArgumentException(initvalue);
				}
				rg.setInitValue(Boolean.parseBoolean(initvalue.trim()
						.toLowerCase()));
			} catch (Exception e1) {
				throw new InvalidValueException(registerGroupELement,INIT_VALUE,"value format error, it must be true or false");
			}
		} else {
			rg.setInitValue(false);
		}
		// an init-value group needs nothing further
		if (rg.isInitValue())
			return rg;
		// ---------------set Sequence---------------
		String booleanSequence = getAttributeValue(registerGroupELement, SEQUENCE);
		if (booleanSequence.isEmpty()) {
			throw new InvalidValueException(registerGroupELement, SEQUENCE,
					"it should not be empty");
		}
		try {
			if (!booleanSequence.trim().toLowerCase().matches("true|false")) {
				throw new IllegalArgumentException(booleanSequence);
			}
			rg.setSequence(Boolean.parseBoolean(booleanSequence
					.trim().toLowerCase()));
		} catch (Exception e1) {
			throw new InvalidValueException(registerGroupELement,SEQUENCE,"value format error, it must be true or false");
		}

		// ---------------set register sub-element list.---------------
		List registerElementList = getElements(registerGroupELement, REGISTER);
		// ---------------set DefaultValue---------------
		Attribute attrDefault = registerGroupELement.attribute(DEFAULT_VALUE);
		String defaultValue = getValue(registerGroupELement, DEFAULT_VALUE);
		if (attrDefault != null && !defaultValue.isEmpty()) {
			try {
				rg.setDefaultvalue(Integer.parseInt(defaultValue));
			} catch (NumberFormatException e) {
				throw new InvalidValueException(registerGroupELement,
						DEFAULT_VALUE, "it should be a number");
			}
		}
		// ---------------set Max/Min Value, at least one---------------
		Attribute attrMax = registerGroupELement.attribute(MAX_VALUE);
		Attribute attrMin = registerGroupELement.attribute(MIN_VALUE);
		// Declaring both maxvalue and minvalue is rejected, even if one of them is empty.
		if (attrMax != null && attrMin != null) {
			throw new ScriptException("The " + MAX_VALUE + " and "
					+ MIN_VALUE
					+ " attribute can only choose one definition"
					+ registerGroupELement.getUniquePath());
		}
		String valueMax = registerGroupELement.attributeValue(MAX_VALUE);
		String valueMin = registerGroupELement.attributeValue(MIN_VALUE);
		// A negative bound throws InvalidValueException from inside the try; the catch handles
		// only NumberFormatException, so that message is kept.
		if (attrMax != null && !valueMax.isEmpty()) {
			try {
				int maxValue=Integer.parseInt(valueMax);
				if(maxValue<0){
					throw new InvalidValueException(registerGroupELement,MAX_VALUE, "it is not be a negative");
				}
				rg.setMaxvalue(maxValue);
			} catch (NumberFormatException e) {
				throw new InvalidValueException(registerGroupELement,
						MAX_VALUE, "it should be a number");
			}
		} else if (attrMin != null && !valueMin.isEmpty()) {
			try {
				int minValue=Integer.parseInt(valueMin);
				if(minValue<0){
					throw new InvalidValueException(registerGroupELement,MIN_VALUE, "it is not be a negative");
				}
				rg.setMinvalue(minValue);
			} catch (NumberFormatException e) {
				throw new InvalidValueException(registerGroupELement,
						MIN_VALUE, "it should be a number");
			}
		} else if (attrDefault != null && !defaultValue.isEmpty()) {
			// a default value alone is enough
		} else {
			// Reached when none of maxvalue, minvalue or defaultvalue carries a value.
			throw new ScriptException(
					"Invalid register group, "
							+ registerGroupELement.getUniquePath()
							+ ", it must be choose one to define in "+MAX_VALUE+", "+MIN_VALUE+" or "+DEFAULT_VALUE);
		}
		// ---------------set register, it can be null---------------
		Register reg = null;
		// Each register's name must be one listed in the loop's description, and the first one
		// that is not stops the load.
		Iterator iter = registerElementList.iterator();
		while (iter.hasNext()) {
			reg = loadRegister((Element) iter.next());
			if (reg == null) {
				continue;
			}
			if(!registerNames.contains(reg.getName())){
				throw new UndefinedRegisterException(registerGroupELement,reg.getName(),"the register undefined in the description attribute");
			}
			rg.getRegisters().add(reg);
		}
		return rg;
	}

	/**
	 * loading the register that address can not be null
	 * @param registerElement
	 * @throws MissingAttributeException
	 * @throws InvalidValueException
	 */
	private static Register loadRegister(
			Element registerElement) throws MissingAttributeException,
			InvalidValueException {
		// Every attribute below is required; a missing one throws MissingAttributeException before
		// its emptiness check runs.
		Register register = new Register();
		// address
		String attributeValue = getAttributeValue(registerElement,
				ADDRESS);
		if (attributeValue.isEmpty()) {
			throw new InvalidValueException(registerElement, ADDRESS,"it should not be empty");
		}
		// The address is checked after trimming but stored as written, so surrounding spaces
		// survive in the model.
		if (!HEX_PATTERN.matcher(attributeValue.trim())
				.matches()) {
			throw new InvalidValueException(registerElement, ADDRESS,
					"value format error, format such as '0x..'");
		}
		register.setAddress(attributeValue);
		// name
		attributeValue = getAttributeValue(registerElement,
				NAME);
		if (attributeValue.trim().isEmpty()) {
			throw new InvalidValueException(registerElement, NAME,
					"it should not be empty");
		}
		// The name is stored trimmed, which is the form loadRegisterGroup compares against the
		// trimmed description names.
		register.setName(attributeValue.trim());
		// start
		attributeValue = getAttributeValue(registerElement,
				START);
		if (attributeValue.trim().isEmpty()) {
			throw new InvalidValueException(registerElement, START,
					"it should not be empty");
		}
		// start and end are parsed without trimming, so " 3" passes the emptiness check but is
		// reported as not a number.
		try {
			register.setBitStart(Integer.parseInt(attributeValue));
		} catch (NumberFormatException e) {
			throw new InvalidValueException(registerElement, START,
					"it should be a number");
		}
		// end
		attributeValue = getAttributeValue(registerElement, END);
		if (attributeValue == null || attributeValue.trim().isEmpty()) {
			throw new InvalidValueException(registerElement, END,
					"it should not be empty");
		}
		try {
			register.setBitEnd(Integer.parseInt(attributeValue));
		} catch (NumberFormatException e) {
			throw new InvalidValueException(registerElement, END,
					"it should be a number");
		}
		return register;
	}

	/**
	 * get the element
	 * @param parent
	 * @param key
	 * @throws MissingElementException
	 */
	private static Element getElement(Element parent, String key)
			throws MissingElementException {
		// Returns the first child with this name; if there is none, it throws
		// MissingElementException for the parent.
		Element element = parent.element(key);
		if (element == null) {
			throw new MissingElementException(parent, key);
		}
		return element;
	}

	/**
	 * get attribute value
	 * @param parent
	 * @param key
	 * @throws MissingAttributeException
	 */
	private static String getAttributeValue(Element parent,
			String key) throws MissingAttributeException {
		// A missing attribute throws, while an empty one is returned as "" for the caller to
		// judge.
		String attribute = parent.attributeValue(key);
		if (attribute == null) {
			throw new MissingAttributeException(parent, key);
		}
		return attribute;
	}

	/**
	 * get the sub-elements
	 * @param parent
	 * @param key
	 * @throws MissingElementException
	 */
	@SuppressWarnings("rawtypes")
	private static List getElements(Element parent, String key)
			throws MissingElementException {
		// An empty result also throws, so every element fetched through here is mandatory and must
		// occur at least once.
		List elements = parent.elements(key);
		if (elements == null || elements.isEmpty()) {
			throw new MissingElementException(parent, key);
		}
		return elements;
	}

	/**
	 * @param parent
	 * @param key the attribute name
	 * @return the attribute value, if not existed return null
	 */
	private static String getValue(Element parent, String key) {
		// Used for optional attributes: returns null instead of throwing when the attribute is
		// absent.
		return parent.attributeValue(key);
	}
	
	/**
	 * Loads a script from a fixed local path and prints the resulting Training.
	 */
	public static void main(String[] args) throws ScriptException,
			DocumentException, InvalidValueException,
			MissingElementException, MissingAttributeException, UndefinedRegisterException {
		Training loadScript = DataLoader.loadScript(new File(
				"D:\\360\u4e91\u76d8\\\u9879\u76ee\\acme\\HiTraining\\bittraining\\training.xml"));
		System.out.println(loadScript);
	}
}
