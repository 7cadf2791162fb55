/*
 * Extracts the variable names written in square brackets from a message template. Names keep the
 * order of their first occurrence, and duplicates and empty names are dropped.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息模板解析：取出模板中方括号内的变量名，如 "[#name]入职于[#date]" 得到 #name、#date
 */
public class StringTemplateParser {

    /**
     * 解析模板中的变量，按出现顺序，不重复
     * @param template 模板
     * @return 变量名集合，模板为空时为空集合
     */
    public List<String> parseFields(String template) {
        List<String> fields = new ArrayList<>();
        if (template == null || template.isEmpty()) {
            return fields;
        }
        int start = template.indexOf('[');
        while (start >= 0) {
            // An unclosed '[' ends the scan, so anything after it is ignored.
            int end = template.indexOf(']', start + 1);
            if (end < 0) {
                break;
            }
            String field = template.substring(start + 1, end);
            // 嵌套的左括号以最内层为准
            int inner = field.lastIndexOf('[');
            // Example: in a[b[#c]d] the first span is b[#c, which yields #c. The scan then resumes
            // after that ']', so the trailing d] is skipped.
            if (inner >= 0) {
                field = field.substring(inner + 1);
            }
            // Empty brackets, or a span that ends in '[', give an empty name, which is skipped.
            if (!field.isEmpty() && !fields.contains(field)) {
                fields.add(field);
            }
            start = template.indexOf('[', end + 1);
        }
        return fields;
    }
}
