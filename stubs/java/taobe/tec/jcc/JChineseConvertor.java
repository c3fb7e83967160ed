// Stand-in for the JCC traditional/simplified Chinese converter, which no registry serves: hands on to opencc4j.
package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

public class JChineseConvertor {

    private static JChineseConvertor sInstance;

    private JChineseConvertor() {
    }

    /**
     * The converter's tables are read on first use; a failure to read them is an IOException.
     */
    public static synchronized JChineseConvertor getInstance() throws IOException {
        if (sInstance == null) {
            try {
                ZhConverterUtil.toSimple("");
            } catch (RuntimeException e) {
                throw new IOException(e);
            }
            sInstance = new JChineseConvertor();
        }
        return sInstance;
    }

    /**
     * Traditional to simplified.
     */
    public String t2s(String text) {
        return text == null ? null : ZhConverterUtil.toSimple(text);
    }

    /**
     * Simplified to traditional.
     */
    public String s2t(String text) {
        return text == null ? null : ZhConverterUtil.toTraditional(text);
    }
}
