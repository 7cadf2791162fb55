package kd.hr.hrcs.bussiness.servicehelper.prompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Prompts (hints) shown beside a page's controls.
 * <p>
 * A prompt (hrcs_prompt) is bound to a page's control by an enabled prompt rule (hrcs_promptrule:
 * page, controlkey, prompt). Its content is, in the current language: the system content when
 * selectcontent is "1", else the user's multi-language text (langtype "2") or the user's rich text
 * (langtype "1", one hrcs_promptcontent row per language). The content may hold variables:
 * ①#{field}# a field of the page's data, ②#{above|field|later}# a custom variable, ③#{"no","name"}#
 * a link to another prompt and ④#{"no","name"}# a link to a form.
 */
public class PromptServiceHelper {

    private static final String PROMPT = "hrcs_prompt";

    private static final String PROMPT_RULE = "hrcs_promptrule";

    private static final String PROMPT_CONTENT = "hrcs_promptcontent";

    /**
     * The non-greedy match keeps "①#{name}# and ①#{number}#" as two variables instead of one.
     */
    private static final Pattern FIELD_VAR = Pattern.compile("①#\\{(.*?)\\}#");

    /**
     * For example, "②#{Dear |name|,}#" becomes "Dear name," in display text.
     */
    private static final Pattern CUSTOM_VAR = Pattern.compile("②#\\{(.*?)\\|(.*?)\\|(.*?)\\}#");

    /**
     * Keeps only the "name" value, which must come last, right before "}#".
     */
    private static final Pattern LINK_VAR = Pattern.compile("[③④]#\\{.*?\"name\":\"(.*?)\"\\}#");

    /**
     * Removes the tags but keeps the text between them.
     */
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

    /**
     * The contents of the prompts bound to the page's control, as stored (variables not filled).
     */
    public static List<String> controlGetPromptContent(String pageId, String controlKey) {
        List<String> contents = new ArrayList<>();
        for (DynamicObject prompt : getBoundPrompts(pageId, controlKey)) {
            contents.add(getLocaleContent(prompt));
        }
        return contents;
    }

    /**
     * The contents of the prompts bound to the page's control, the data's fields filled in.
     */
    public static List<String> queryPromptContent(String pageId, String controlKey, DynamicObject dataModel) {
        // The map keeps rule order, so the list does too.
        return new ArrayList<>(queryPromptIdAndContent(pageId, controlKey, dataModel).values());
    }

    /**
     * For each page (controlMap: page -> control keys) the contents of each control's prompts,
     * filled in from that page's data (dataModelMap: page -> data).
     */
    public static Map<String, Map<String, Set<String>>> queryPromptContent(Map<String, Set<String>> controlMap,
                                                                          Map<String, DynamicObject> dataModelMap) {
        return queryForPages(controlMap, dataModelMap, false);
    }

    /**
     * Prompt id -> content of the prompts bound to the page's control, the data's fields filled in.
     */
    public static Map<Long, String> queryPromptIdAndContent(String pageId, String controlKey, DynamicObject dataModel) {
        Map<Long, String> result = new LinkedHashMap<>();
        for (DynamicObject prompt : getBoundPrompts(pageId, controlKey)) {
            result.put(prompt.getLong("id"), fillFields(getLocaleContent(prompt), dataModel));
        }
        return result;
    }

    /**
     * The display text of the prompts bound to the page's control: fields filled in, variables
     * and links shown as their text, markup removed.
     */
    public static List<String> queryPromptForString(String pageId, String controlKey, DynamicObject dataModel) {
        List<String> texts = new ArrayList<>();
        for (String content : queryPromptContent(pageId, controlKey, dataModel)) {
            texts.add(toDisplayText(content));
        }
        return texts;
    }

    /**
     * queryPromptContent for several pages, as display text.
     */
    public static Map<String, Map<String, Set<String>>> queryPromptForString(Map<String, Set<String>> controlMap,
                                                                            Map<String, DynamicObject> dataModelMap) {
        return queryForPages(controlMap, dataModelMap, true);
    }

    /**
     * The prompt with its content fields, or null when there is none with this id.
     */
    public static DynamicObject getPromptContent(Long promptId) {
        if (promptId == null) {
            return null;
        }
        return new HRBaseServiceHelper(PROMPT).loadSingle(promptId);
    }

    public static boolean isExists(Long promptId) {
        return promptId != null && new HRBaseServiceHelper(PROMPT).isExists(promptId);
    }

    public static DynamicObject getPrompt(String number) {
        return new HRBaseServiceHelper(PROMPT).loadDynamicObject(new QFilter("number", "=", number));
    }

    public static DynamicObject[] getPrompts(List<Long> promptPks) {
        return new HRBaseServiceHelper(PROMPT).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", promptPks)});
    }

    /**
     * The prompt's content in the current language as display text; "" when there is no such
     * prompt.
     */
    public static String getContent(Long promptId) {
        DynamicObject prompt = getPromptContent(promptId);
        return prompt == null ? "" : toDisplayText(getLocaleContent(prompt));
    }

    /**
     * The prompt's content in the current language: "content" the display text, "html" the
     * content as stored.
     */
    public static Map<String, String> getContentAndHtml(Long promptId) {
        Map<String, String> result = new HashMap<>(4);
        DynamicObject prompt = getPromptContent(promptId);
        String html = prompt == null ? "" : getLocaleContent(prompt);
        result.put("content", toDisplayText(html));
        result.put("html", html);
        return result;
    }

    /**
     * Shows each custom variable ②#{above|field|later}# as its three parts.
     */
    public static String parseDiyVariable(String content) {
        if (HRStringUtils.isEmpty(content)) {
            return content;
        }
        // Unlike toDisplayText, this leaves links and markup in place.
        return CUSTOM_VAR.matcher(content).replaceAll("$1$2$3");
    }

    /**
     * The content with each ①#{field}# of the business object (entity) filled from the data.
     */
    public static String parsePromptContent(String entity, String content, DynamicObject dataModel) {
        // entity must not be null when data is given. Data of another business object leaves the
        // content unfilled.
        if (dataModel == null || !entity.equals(dataModel.getDataEntityType().getName())) {
            return content;
        }
        return fillFields(content, dataModel);
    }

    /**
     * The field variables (the "selectfield" item) are offered only once a business object is chosen.
     */
    public static void setFieldVisible(IFormView view, DynamicObject businessObject) {
        view.setVisible(businessObject != null, "selectfield");
    }

    /**
     * Whether the text is empty in every language.
     */
    public static boolean isMulLangEmpty(ILocaleString text) {
        return text == null || text.values().stream().allMatch(HRStringUtils::isEmpty);
    }

    private static Map<String, Map<String, Set<String>>> queryForPages(Map<String, Set<String>> controlMap,
                                                                      Map<String, DynamicObject> dataModelMap, boolean asText) {
        Map<String, Map<String, Set<String>>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> page : controlMap.entrySet()) {
            // Without data for the page, field variables stay as they are.
            DynamicObject dataModel = dataModelMap == null ? null : dataModelMap.get(page.getKey());
            Map<String, Set<String>> controls = new LinkedHashMap<>();
            for (String controlKey : page.getValue()) {
                List<String> contents = asText ? queryPromptForString(page.getKey(), controlKey, dataModel)
                        : queryPromptContent(page.getKey(), controlKey, dataModel);
                // The same content bound twice to one control appears once, still in rule order.
                controls.put(controlKey, new LinkedHashSet<>(contents));
            }
            result.put(page.getKey(), controls);
        }
        return result;
    }

    /**
     * Enabled prompts bound to the page's control by an enabled rule, in rule order.
     */
    private static List<DynamicObject> getBoundPrompts(String pageId, String controlKey) {
        DynamicObject[] rules = new HRBaseServiceHelper(PROMPT_RULE).query("prompt.id",
                new QFilter[]{new QFilter("page", "=", pageId), new QFilter("controlkey", "=", controlKey),
                    new QFilter("enable", "=", "1")}, "id asc");
        List<Long> promptIds = new ArrayList<>();
        for (DynamicObject rule : rules) {
            long promptId = rule.getLong("prompt.id");
            // 0 means the rule has no prompt. A prompt bound by several rules is kept once.
            if (promptId != 0L && !promptIds.contains(promptId)) {
                promptIds.add(promptId);
            }
        }
        // Returns early so that no query is run with an empty "in" list.
        if (promptIds.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] prompts = new HRBaseServiceHelper(PROMPT).loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", promptIds), new QFilter("enable", "=", "1")});
        List<DynamicObject> ordered = new ArrayList<>();
        for (Long promptId : promptIds) {
            // The load does not keep the order of promptIds, so each prompt is found again to
            // restore rule order.
            Arrays.stream(prompts).filter(prompt -> prompt.getLong("id") == promptId).findFirst().ifPresent(ordered::add);
        }
        return ordered;
    }

    /**
     * The prompt's content in the current language, as stored.
     */
    private static String getLocaleContent(DynamicObject prompt) {
        boolean isSys = "1".equals(prompt.getString("selectcontent"));
        ILocaleString langText = isSys ? prompt.getLocaleString("syslangcontent") : prompt.getLocaleString("promptlangcontent");
        // System or multi-language text is used only when it is non-empty in the current language.
        // Otherwise, and always for rich text (langtype "1"), the per-language rows are read.
        if ((isSys || "2".equals(prompt.getString("langtype"))) && langText != null
                && HRStringUtils.isNotEmpty(langText.getLocaleValue())) {
            return langText.getLocaleValue();
        }
        DynamicObject[] contents = new HRBaseServiceHelper(PROMPT_CONTENT).query("promptcontent,syscontent,locale.number",
                new QFilter[]{new QFilter("prompt", "=", prompt.getLong("id"))});
        String lang = RequestContext.get().getLang().name();
        DynamicObject chosen = null;
        for (DynamicObject content : contents) {
            // The row of the current language wins. When none matches, the first row returned is
            // used.
            if (chosen == null || lang.equals(content.getString("locale.number"))) {
                chosen = content;
            }
        }
        if (chosen == null) {
            return "";
        }
        String text = isSys ? chosen.getString("syscontent") : chosen.getString("promptcontent");
        return text == null ? "" : text;
    }

    /**
     * Fills each ①#{field}# with the field's value in the data; without data, or for a field the
     * data lacks, the variable stays.
     */
    private static String fillFields(String content, DynamicObject dataModel) {
        if (dataModel == null || HRStringUtils.isEmpty(content)) {
            return content;
        }
        Matcher matcher = FIELD_VAR.matcher(content);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            String field = matcher.group(1);
            String value = matcher.group(0);
            // Only fields declared on the data's type are replaced; any other variable stays as
            // written.
            if (dataModel.getDataEntityType().getProperties().containsKey(field)) {
                Object fieldValue = dataModel.get(field);
                if (fieldValue instanceof DynamicObject) {
                    // A reference field shows its name, not its id.
                    fieldValue = ((DynamicObject) fieldValue).getString("name");
                }
                value = fieldValue == null ? "" : String.valueOf(fieldValue);
            }
            // Quoting keeps a "$" or "\" in a value from being read as a group reference.
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    /**
     * Display text: a custom variable shows its three parts, a link its name, and markup is
     * removed.
     */
    private static String toDisplayText(String content) {
        if (HRStringUtils.isEmpty(content)) {
            return "";
        }
        String text = CUSTOM_VAR.matcher(content).replaceAll("$1$2$3");
        text = LINK_VAR.matcher(text).replaceAll("$1");
        text = HTML_TAG.matcher(text).replaceAll("");
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }
}
