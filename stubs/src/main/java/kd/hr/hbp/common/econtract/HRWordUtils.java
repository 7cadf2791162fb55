// Stand-in for the HR base platform (kd.hr.hbp): reading a contract template's Word (.docx)
// document from the file service (poi) and finding its ${...} keywords.
package kd.hr.hbp.common.econtract;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import kd.bos.fileservice.FileServiceFactory;

public class HRWordUtils {

    static {
        // poi logs through log4j-api, which has no provider here: its simple logger (errors only)
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    /** A keyword: "${" then its name up to "}" (a keyword left open runs to the next blank or "$"). */
    private static final Pattern KEYWORD = Pattern.compile("\\$\\{[^}$\\s]*}?");

    /**
     * The .docx document at the url (a temporary upload or an attachment, both kept by the file
     * service); null when the file there is not a .docx document.
     */
    public static XWPFDocument getXWPFDocumentFromUrl(String url, boolean isTempFile) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return new XWPFDocument(in);
        } catch (NotOfficeXmlFileException e) {
            return null;
        }
    }

    /** The document's text: its paragraphs and table cells, one line each, in order. */
    public static StringBuffer getStringFormWord(XWPFDocument document) {
        StringBuffer text = new StringBuffer();
        for (IBodyElement element : document.getBodyElements()) {
            if (element instanceof XWPFParagraph) {
                text.append(((XWPFParagraph) element).getText()).append('\n');
            } else if (element instanceof XWPFTable) {
                for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        text.append(cell.getText()).append('\n');
                    }
                }
            }
        }
        return text;
    }

    /** The keywords in the text, each once, in the order they first appear. */
    public static Set<String> getAllKeywords(StringBuffer text) {
        Set<String> keywords = new LinkedHashSet<>();
        Matcher m = KEYWORD.matcher(text);
        while (m.find()) {
            keywords.add(m.group());
        }
        return keywords;
    }
}
