/*
 * Turns a DataModel into an INI-style text configuration and writes it to a file. save is the
 * entry point. It asks before overwriting an existing file, rejects an unusable model, then has
 * appendFileContent call each section writer in a fixed order into one StringBuilder. The finished
 * text is written in one call. Each section is a bracketed header, ';' comment lines and key=value
 * lines whose fields are joined with '|' and '#'. Every line ends with CRLF, and all state is
 * passed through the builder argument; the only shared fields are constants and the logger.
 */
package org.obvelin.s2.model.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.BitRegisterSettings;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.FunctionSetting;
import org.obvelin.s2.model.GlobalSettings;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.model.TraceSettings;
import org.obvelin.s2.model.WordRegister;
import org.obvelin.s2.model.WordRegisterSettings;
import org.obvelin.s2.util.StringUtil;

public class Saver
{

    /**
     * Every line, including blank separator lines, ends with CRLF whatever the platform's own line
     * separator is.
     */
    private static String NEW_LINE = "\r\n";

    private static String SPACE = " ";

    private static String EQUAL = "=";

    /**
     * Closes each per-script entry in the CSRun and CSIncludes values, so a list of scripts always
     * ends with a trailing '#'.
     */
    private static String SPLIT = "#";

    /**
     * Separates a script path from its app name in CSRun and separates include paths in
     * CSIncludes; a lone '|' is also the whole value when there are no scripts.
     */
    private static String SPLIT2 = "|";

    static Logger logger = Logger.getLogger(Saver.class);

    /**
     * 保存配置文件内容
     * 
     * @param file
     * @param dataModel
     */
    public static void save(File file, DataModel dataModel)
    {
        // The overwrite question comes before the model checks, so a user can agree to overwrite
        // and then still get the invalid-config warning; in that case the existing file is left
        // untouched.
        if (file.exists())
        {
            // openQuestion blocks until the user answers, so save has to run on the SWT UI thread;
            // choosing No returns without building anything.
            boolean overwrite = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.Warning,
                    Messages.isOverwrite);

            if (!overwrite)
            {
                return;
            }
        }

        if (dataModel == null)
        {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Warning,
                    Messages.InvalidConfigFile);
            return;
        }
        GlobalSettings globalSettings = dataModel.getGlobalSettings();

        // The model is rejected only when the chip is null and the button list is empty together;
        // either one alone is enough to save, so a null chip can still reach appendGlobalSettings.
        if (globalSettings.getChip() == null && dataModel.getButtonSettings().size() == 0)
        {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Warning,
                    Messages.InvalidConfigFile);
            return;
        }
        // The whole text is built in memory before the FileOutputStream is created, because
        // creating the stream truncates the file; an exception while building leaves the old
        // content in place.
        StringBuilder sb = new StringBuilder();
        appendFileContent(sb, dataModel);

        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            // getBytes() uses the platform default charset, so how the Chinese comment lines are
            // encoded depends on the machine that saves the file.
            out.write(sb.toString().getBytes());
        }
        catch (FileNotFoundException e)
        {
            // Open and write failures are logged, printed and shown to the user with the exception
            // message appended; nothing is thrown to the caller.
            logger.error(e.getMessage());
            e.printStackTrace();
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Warning,
                    Messages.FailedToSaveConfigFile + e.getMessage());
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
            e.printStackTrace();
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Warning,
                    Messages.FailedToSaveConfigFile + e.getMessage());
        }
        finally
        {
            // The stream is closed even after a failed write, and a failure to close is only
            // logged, not shown in a dialog.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    logger.error(e.getMessage());
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sections are written in the order Global, Button, Indicator, Trace, Monitor, I2C Set,
     * Advance, Segment, Bit Register, Word Register. The Segment section lists
     * dataModel.getSegments(), while the two register sections walk the segment lists held by
     * their own settings objects.
     */
    private static void appendFileContent(StringBuilder sb, DataModel dataModel)
    {
        appendGlobalSettings(sb, dataModel.getGlobalSettings());
        appendButtonSettings(sb, dataModel.getButtonSettings());
        appendIndicatorSettings(sb, dataModel.getIndicatorSettings());
        appendTraceSettings(sb, dataModel.getTraceSettings());
        appendMonitorSettings(sb, dataModel.getMonitorSettings());
        appendI2CSettings(sb, dataModel.getI2cSettings());
        appendAdvanceSettings(sb, dataModel.getAdvanceSettings());

        appendSegmentSettings(sb, dataModel.getSegments());
        appendBitRegisterSettings(sb, dataModel.getBitRegisterSettings());
        appendWordRegisterSettings(sb, dataModel.getWordRegisterSettings());
    }

    /**
     * Writes a "[base]" line for each segment, then "Number=" with the register count, then one
     * line per register in the form offset[bits]=width'radix default|name. For example, offset 10,
     * start 0, end 7, radix "h" and default 255 give "0A[7:0]=8'hff|name". No blank line follows
     * this section.
     */
    private static void appendWordRegisterSettings(StringBuilder sb, WordRegisterSettings wordRegisterSettings)
    {
        sb.append(";Word Register settings").append(NEW_LINE);
        sb.append("[Word Register]").append(NEW_LINE);
        sb.append(";[基地址]，基地址应[Segment]中有定义，否则无效").append(NEW_LINE);

        List<Segment> segments = wordRegisterSettings.getSegments();
        for (Segment segment : segments)
        {
            sb.append(new StringBuilder("[").append(segment.getBaseAddress()).append("]").toString()).append(
                    NEW_LINE);

            sb.append(";该分段包含的寄存器个数（十进制）").append(NEW_LINE);

            List<WordRegister> wordRegisters = segment.getWordRegisters();
            sb.append(";[偏移位域地址]=[位数]’[进制][默认值]    |[寄存器名]").append(NEW_LINE);
            sb.append("Number").append(EQUAL).append(wordRegisters.size()).append(NEW_LINE);

            for (WordRegister wordRegister : wordRegisters)
            {
                // The offset is written in uppercase hex and padded to at least two digits, so 10
                // becomes "0A"; offsets of three or more hex digits are left as they are.
                StringBuilder temp = new StringBuilder(Integer.toHexString(wordRegister.getOffset()).toUpperCase());
                if (temp.length() < 2)
                {
                    temp.insert(0, '0');
                }
                sb.append(temp).append("[");
                // A single-bit field is written as one index, e.g. start = end = 3 gives "[3]"
                // with width 3 - 3 + 1 = 1; otherwise the high bit comes first, as in "[7:0]".
                if (wordRegister.getStart() == wordRegister.getEnd())
                {
                    sb.append(wordRegister.getStart());
                }
                else
                {
                    sb.append(wordRegister.getEnd()).append(":").append(wordRegister.getStart());
                }

                sb.append("]").append(EQUAL).append(wordRegister.getEnd() - wordRegister.getStart() + 1).append("'")
                        .append(wordRegister.getRadix());
                int defaultValue = wordRegister.getDefaultValue();
                // The radix letter is written as stored, but it is matched case-insensitively
                // here. "h" gives lowercase hex without padding and "b" gives binary. Any other
                // radix gives unsigned decimal, so a default of -1 is written as 4294967295.
                if (wordRegister.getRadix().toLowerCase().equals("h"))
                {
                    sb.append(Integer.toHexString(defaultValue));
                }
                else if (wordRegister.getRadix().toLowerCase().equals("b"))
                {
                    sb.append(Integer.toBinaryString(defaultValue));
                }
                else
                {
                    sb.append(Integer.toUnsignedString(defaultValue));
                }
                sb.append("|").append(wordRegister.getName()).append(NEW_LINE);
            }
        }
    }

    /**
     * Follows the same layout as the word register section, except that the bit range is always
     * written as end:start; a single bit 5 becomes "[5:5]=1'…".
     */
    private static void appendBitRegisterSettings(StringBuilder sb, BitRegisterSettings bitRegisterSettings)
    {
        sb.append(";Bit Register settings").append(NEW_LINE);
        sb.append("[Bit Register]").append(NEW_LINE);
        sb.append(";[基地址]，基地址应[Segment]中有定义，否则无效").append(NEW_LINE);

        List<Segment> segments = bitRegisterSettings.getSegments();
        for (Segment segment : segments)
        {
            sb.append(new StringBuilder("[").append(segment.getBaseAddress()).append("]").toString()).append(
                    NEW_LINE);

            sb.append(";该分段包含的寄存器个数（十进制）").append(NEW_LINE);

            List<BitRegister> bitRegisters = segment.getBitRegisters();
            sb.append(";[偏移位域地址]=[位数]’[进制][默认值]    |[寄存器名]").append(NEW_LINE);
            sb.append("Number").append(EQUAL).append(bitRegisters.size()).append(NEW_LINE);

            for (BitRegister bitRegister : bitRegisters)
            {
                // Offsets are padded to at least two uppercase hex digits here too, e.g. offset 3
                // becomes "03".
                StringBuilder temp = new StringBuilder(Integer.toHexString(bitRegister.getOffset()).toUpperCase());
                if (temp.length() < 2)
                {
                    temp.insert(0, '0');
                }
                sb.append(temp).append("[");

                sb.append(bitRegister.getEnd()).append(":").append(bitRegister.getStart());

                sb.append("]").append(EQUAL).append(bitRegister.getEnd() - bitRegister.getStart() + 1).append("'")
                        .append(bitRegister.getRadix());
                int defaultValue = bitRegister.getDefaultValue();
                // The default value is formatted with the same rules as for word registers: hex
                // for "h", binary for "b", otherwise unsigned decimal.
                if (bitRegister.getRadix().toLowerCase().equals("h"))
                {
                    sb.append(Integer.toHexString(defaultValue));
                }
                else if (bitRegister.getRadix().toLowerCase().equals("b"))
                {
                    sb.append(Integer.toBinaryString(defaultValue));
                }
                else
                {
                    sb.append(Integer.toUnsignedString(defaultValue));
                }
                sb.append("|").append(bitRegister.getName()).append(NEW_LINE);
            }
        }
    }

    /**
     * Writes the segment count followed by one base=name line per segment. Both come from the same
     * list, so Number always matches the number of entries listed. The base address is appended
     * exactly as getBaseAddress returns it, with no hex formatting here.
     */
    private static void appendSegmentSettings(StringBuilder sb, List<Segment> segments)
    {
        sb.append(";Segment  settings").append(NEW_LINE);
        sb.append("[Segment]").append(NEW_LINE);
        sb.append(";寄存器的分段数，必须与后面所列分段基地址数一致").append(NEW_LINE);
        sb.append("Number").append(EQUAL).append(segments.size()).append(NEW_LINE);
        sb.append(";格式：分段基地址（16进制）=分段名").append(NEW_LINE);
        for (Segment segment : segments)
        {
            sb.append(segment.getBaseAddress()).append(EQUAL).append(segment.getName()).append(NEW_LINE);
        }
        sb.append(NEW_LINE);

    }

    /**
     * Writes the spectrum function name followed by a trailing '|', then the timer period and I2C
     * speed exactly as the getters return them. The three boolean flags are written as Yes/No.
     */
    private static void appendAdvanceSettings(StringBuilder sb, AdvanceSettings advanceSettings)
    {
        sb.append(";Advance  settings").append(NEW_LINE);
        sb.append("[Advance]").append(NEW_LINE);
        sb.append(";频谱观察中选择的C脚本函数").append(NEW_LINE);
        FunctionSetting spectrumFunction = advanceSettings.getSpectrumFunction();
        // With no spectrum function, null is passed to StringUtil.convertNull, so the line keeps
        // the same "Spectrum Function=…|" shape as when a name exists.
        if (spectrumFunction == null)
        {
            sb.append("Spectrum Function").append(EQUAL).append(StringUtil.convertNull(null)).append("|").append(
                    NEW_LINE);
        }
        else
        {
            sb.append("Spectrum Function").append(EQUAL).append(StringUtil.convertNull(spectrumFunction.getName())).append(
                    "|").append(NEW_LINE);
        }
        sb.append(";定时周期，单位ms").append(NEW_LINE);
        sb.append("Timer Period").append(EQUAL).append(advanceSettings.getTimerPeriod()).append(NEW_LINE);
        sb.append(";I2C速率，单位kHz").append(NEW_LINE);
        sb.append("I2C Speed").append(EQUAL).append(advanceSettings.getI2cSpeed()).append(NEW_LINE);
        sb.append(";自动刷新").append(NEW_LINE);
        sb.append("Auto Update").append(EQUAL).append(advanceSettings.isAutoUpdate() ? "Yes" : "No").append(NEW_LINE);
        sb.append(";比特寄存器形式").append(NEW_LINE);
        sb.append("Bit Register").append(EQUAL).append(advanceSettings.isBitRegister() ? "Yes" : "No").append(NEW_LINE);
        sb.append(";字寄存器形式").append(NEW_LINE);
        sb.append("Word Register").append(EQUAL).append(advanceSettings.isWordRegister() ? "Yes" : "No").append(NEW_LINE);

        sb.append(NEW_LINE);
    }

    /**
     * Writes the chip address and the large, middle and small FPGA addresses as "0x" plus
     * uppercase hex with no padding, e.g. 58 becomes "0x3A" and 5 becomes "0x5". A negative int
     * would give eight hex digits.
     */
    private static void appendI2CSettings(StringBuilder sb, I2CSettings i2cSettings)
    {
        sb.append(";I2C  settings").append(NEW_LINE);
        sb.append("[I2C Set]").append(NEW_LINE);
        sb.append(";芯片的I2C通讯的器件地址").append(NEW_LINE);
        sb.append("Chip Address").append(EQUAL).append(
                "0x" + Integer.toHexString(i2cSettings.getChipaddress()).toUpperCase()).append(NEW_LINE);
        sb.append(";大FPGA的I2C通讯的器件地址").append(NEW_LINE);
        sb.append("Large FPGA").append(EQUAL).append(
                "0x" + Integer.toHexString(i2cSettings.getLargeFPGA()).toUpperCase()).append(NEW_LINE);
        sb.append(";中FPGA的I2C通讯的器件地址").append(NEW_LINE);
        sb.append("Middle FPGA").append(EQUAL).append(
                "0x" + Integer.toHexString(i2cSettings.getMiddleFGPA()).toUpperCase()).append(NEW_LINE);
        sb.append(";小FPGA的I2C通讯的器件地址").append(NEW_LINE);
        sb.append("Small FPGA").append(EQUAL).append(
                "0x" + Integer.toHexString(i2cSettings.getSmallFGPA()).toUpperCase()).append(NEW_LINE);
        sb.append(";通讯检测脚本函数").append(NEW_LINE);
        // The communication function and selection item are appended directly with no null
        // conversion, so a null value is written as the text "null".
        sb.append("I2C Communication").append(EQUAL).append(i2cSettings.getCommunicationFunction()).append(NEW_LINE);
        sb.append(";选中的项目").append(NEW_LINE);
        sb.append("Selection Item").append(EQUAL).append(i2cSettings.getSelectionItem()).append(NEW_LINE);

        sb.append(NEW_LINE);
    }

    /**
     * 添加监听列表
     * 
     * @param sb
     * @param monitorSettings
     */
    private static void appendMonitorSettings(StringBuilder sb, MonitorSettings monitorSettings)
    {
        sb.append(";Monitor settings").append(NEW_LINE);
        sb.append("[Monitor]").append(NEW_LINE);

        sb.append(NEW_LINE);
        sb.append(";锁定时间的配置").append(NEW_LINE);
        sb.append("Lock Time").append(EQUAL).append(StringUtil.convertNull(monitorSettings.getMappings().get("Lock Time"))).append(NEW_LINE);
        sb.append(";符号率误差的配置").append(NEW_LINE);
        sb.append("Symbol Error").append(EQUAL).append(StringUtil.convertNull(monitorSettings.getMappings().get("Symbol Error"))).append(NEW_LINE);
        sb.append(";载波频率误差的配置").append(NEW_LINE);
        sb.append("Carrier Error").append(EQUAL).append(StringUtil.convertNull(monitorSettings.getMappings().get("Carrier Error"))).append(
                NEW_LINE);
        sb.append(";信号强度的配置").append(NEW_LINE);
        sb.append("Signal Intensity").append(EQUAL).append(StringUtil.convertNull(monitorSettings.getMappings().get("Signal Intensity"))).append(
                NEW_LINE);
        sb.append(";信号质量的配置").append(NEW_LINE);
        sb.append("Signal Quality").append(EQUAL).append(StringUtil.convertNull(monitorSettings.getMappings().get("Signal Quality"))).append(
                NEW_LINE);
        sb.append(";C/N的配置").append(NEW_LINE);
        sb.append("C/N").append(EQUAL).append(StringUtil.convertNull(monitorSettings.getMappings().get("C/N"))).append(NEW_LINE);
        sb.append(";错误率的配置").append(NEW_LINE);
        sb.append("Error Rate").append(EQUAL).append(StringUtil.convertNull(monitorSettings.getMappings().get("Error Rate"))).append(NEW_LINE);

        sb.append(NEW_LINE);
    }

    /**
     * 添加追踪列表
     * 
     * @param sb
     * @param traceSettings
     */
    private static void appendTraceSettings(StringBuilder sb, List<TraceSettings> traceSettings)
    {
        sb.append(";Trace settings").append(NEW_LINE);
        sb.append("[Trace]").append(NEW_LINE);

        sb.append(NEW_LINE);
        sb.append(";Trace 1=FunctionName|Caption 第1个跟踪显示的配置").append(NEW_LINE);

        sb.append(NEW_LINE);
        TraceSettings trace = null;
        for (int i = 0; i < traceSettings.size(); i++)
        {
            trace = traceSettings.get(i);
            sb.append("Trace" + SPACE + (i + 1)).append(EQUAL).append(trace.getFunctionName()).append("|").append(trace.getCaption()).append(
                    NEW_LINE);

        }
        sb.append(NEW_LINE);
    }

    /**
     * 添加指示灯列表
     * 
     * @param sb
     * @param indicatorSettings
     */
    private static void appendIndicatorSettings(StringBuilder sb, List<IndicatorSettings> indicatorSettings)
    {
        sb.append(";Indicator settings").append(NEW_LINE);
        sb.append("[Indicator]").append(NEW_LINE);

        sb.append(NEW_LINE);
        sb.append(";Indicator 1=FunctionName|Caption  第1个指示灯的配置").append(NEW_LINE);
        sb.append(NEW_LINE);

        IndicatorSettings indicatorSetting = null;
        for (int i = 0; i < indicatorSettings.size(); i++)
        {
            indicatorSetting = indicatorSettings.get(i);
            sb.append("Indicator" + SPACE + (i + 1)).append(EQUAL).append(indicatorSetting.getFunctionName()).append(
                    "|").append(indicatorSetting.getCaption()).append("|").append(indicatorSetting.getLampMode()).append(
                    NEW_LINE);
        }
        sb.append(NEW_LINE);
    }

    /**
     * 添加按钮列表
     * 
     * @param sb
     * @param buttonSettings
     */
    private static void appendButtonSettings(StringBuilder sb, List<ButtonSetting> buttonSettings)
    {

        sb.append(";Button settings").append(NEW_LINE);
        sb.append("[Button]").append(NEW_LINE);

        sb.append(NEW_LINE);
        sb.append(";Button 1=FunctionName|Caption|ParamNum|param1,param2|Remind|isReturnValue").append(NEW_LINE);
        sb.append(NEW_LINE);

        ButtonSetting buttonSetting = null;
        for (int i = 0; i < buttonSettings.size(); i++)
        {
            buttonSetting = buttonSettings.get(i);
            sb.append("Button" + SPACE + (i + 1)).append(EQUAL).append(buttonSetting.getFunctionName()).append("|").append(
                    buttonSetting.getCaption()).append("|").append(buttonSetting.getParamNum()).append("|").append(
                    buttonSetting.getParams()).append("|").append(buttonSetting.getRemind()).append("|").append(
                    buttonSetting.isShowReturnValue()).append(NEW_LINE);
        }
        sb.append(NEW_LINE);
    }

    /**
     * 添加全局配置
     * 
     * @param sb
     * @param globalSettings
     */
    private static void appendGlobalSettings(StringBuilder sb, GlobalSettings globalSettings)
    {
        sb.append(";Global settings").append(NEW_LINE);
        sb.append("[Global]").append(NEW_LINE);
        sb.append(NEW_LINE);
        sb.append(";Chip=Hi3136").append(NEW_LINE);
        sb.append("Chip").append(EQUAL).append(globalSettings.getChip()).append(NEW_LINE);
        sb.append(NEW_LINE);
        sb.append(";Version=0.1").append(NEW_LINE);
        sb.append("Version").append(EQUAL).append(globalSettings.getVersion()).append(NEW_LINE);
        sb.append(NEW_LINE);
        sb.append(";芯片地址的字节数，8位地址线时设为1，32位地址线时设为4 AddrBytes=1").append(NEW_LINE);
        sb.append("AddrBytes").append(EQUAL).append(globalSettings.getAddressBytes()).append(NEW_LINE);
        sb.append(NEW_LINE);
        sb.append(";偏移地址位数  OffsetBits=4").append(NEW_LINE);
        sb.append("OffsetBits").append(EQUAL).append(globalSettings.getOffsetBits()).append(NEW_LINE);
        sb.append(NEW_LINE);
        sb.append(";寄存器的字节数，8位宽时设为1，32位宽设为4 RegisterBytes=1").append(NEW_LINE);
        sb.append("RegisterBytes").append(EQUAL).append(globalSettings.getRegisterBytes()).append(NEW_LINE);
        sb.append(NEW_LINE);
        sb
                .append(
                        ";C脚本文件路径列表，C脚本不同路径之间必须用“#”隔开，文件路径后面是联合编译后定义的执行文件的名字，必须唯一。 CSRun=Hi3136V100_pc_demo|app1#Hi3136C_pc_demo|app2")
                .append(NEW_LINE);
        String[] cscripts = globalSettings.getCscripts();
        HashMap<String, String> appMappings = globalSettings.getAPPMappings();
        StringBuilder temp = new StringBuilder();
        // A null or empty script array is written as the value "|" alone. Otherwise scripts a and
        // b mapped to apps x and y give "a|x#b|y#"; a script with no app mapping gives "a|null#".
        if (cscripts == null || cscripts.length == 0)
        {
            temp.append(SPLIT2);
        }
        else
        {
            for (String string : cscripts)
            {
                temp.append(string).append(SPLIT2);
                temp.append(appMappings.get(string));
                temp.append(SPLIT);
            }
        }
        sb.append("CSRun").append(EQUAL).append(temp).append(NEW_LINE);
        sb.append(NEW_LINE);
        // The same temp builder is reused for CSIncludes, so it must be emptied here or the CSRun
        // text would be written again at the start of CSIncludes.
        temp.delete(0, temp.length());
        sb
                .append(
                        ";C脚本依赖的头文件路径，多个路径之间用“#”隔开，对C脚本同一路径需要引入多个头文件时，不同头文件路径之间用“|”隔开。")
                .append(NEW_LINE);

        HashMap<String, String[]> includesMappings = globalSettings.getIncludesMappings();
        String[] csIncludes = null;
        boolean noInclude = true;
        // Entries follow the same script order as CSRun, so the two lists match by position. With
        // includes h1 and h2 for a and none for b, the value is "h1|h2|#|#".
        if (cscripts != null)
        {
            for (String cscript : cscripts)
            {
                csIncludes = includesMappings.get(cscript);
                // A script that has no include array, or an empty one, still gets a "|#"
                // placeholder, so the number of '#'-separated entries stays equal to the number of
                // scripts.
                if (csIncludes == null || csIncludes.length == 0)
                {
                    temp.append(SPLIT2).append(SPLIT);
                    noInclude = false;
                    continue;
                }
                // noInclude goes false as soon as any script is visited, so the lone "|" fallback
                // below is used only when the script array is null or empty.
                noInclude = false;
                for (String include : csIncludes)
                {
                    // Null and empty include paths are skipped. If every path for a script is
                    // skipped, its entry is just "#", which differs from the "|#" written for a
                    // script with no array at all.
                    if (include != null && !include.isEmpty())
                    {
                        temp.append(include).append(SPLIT2);
                    }
                }
                temp.append(SPLIT);
            }
        }
        if (noInclude)
        {
            temp.append(SPLIT2);
        }
        sb.append("CSIncludes").append(EQUAL).append(temp).append(NEW_LINE);
        sb.append(NEW_LINE);
        temp.delete(0, temp.length());
    }

}
