/*
 * Shows one prompt text in the hint control, with a combo to switch its language. When the form is
 * created, afterCreateNewData builds a map from locale id to prompt text. It starts from the
 * prompt's content rows, resolves variables in each text, and then lets the prompt's multilingual
 * fields overwrite entries for the enabled languages. It caches that map as JSON in the page cache
 * and displays the entry for the session language. propertyChanged reads the cached map back when
 * the locale combo changes, so it depends on afterCreateNewData having run first.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;

/**
 * @desc 提示语查看
 */
@ExcludeFromJacocoGeneratedReport
public class PromptViewPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // The caller passes the prompt id as a Long under "prompt". "businessobject" is optional,
        // and when it is absent, entity placeholders in the text are not parsed.
        Long promptPkValue = (Long) this.getView().getFormShowParameter().getCustomParam("prompt");
        String entityStr = (String) this.getView().getFormShowParameter().getCustomParam("businessobject");
        // 根据提示语Id查询 用户、系统提示语及其语言
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        // Each content row carries user text, system text and a locale reference, and these rows
        // seed the per-locale map built below.
        DynamicObject[] contentColl = contentHelper.query("promptcontent,locale,syscontent", new QFilter[]{new QFilter("prompt", "=", promptPkValue)});
        DynamicObject[] prompts = PromptServiceHelper.getPrompts(Lists.newArrayList(new Long[]{promptPkValue}));
        DynamicObject prompt = prompts[0];
        String selContent = prompt.getString("selectcontent");
        // A selectcontent of "1" selects the system text instead of the user text, both for the
        // content rows and for the multilingual fields handled in the loop.
        boolean isSys = "1".equals(selContent);

        // 按语言Id构建提示语内容
        Map<String, String> localeContent = Arrays.stream(contentColl).collect(Collectors.toMap(dy -> dy.getDynamicObject("locale").getString("id"), dy -> {
            String content = isSys ? dy.getString("syscontent") : dy.getString("promptcontent");
            content = PromptServiceHelper.parseDiyVariable(content);
            if (entityStr != null) {
                HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper(entityStr);
                content = PromptServiceHelper.parsePromptContent(entityStr, content, entityServiceHelper.generateEmptyDynamicObject());
            }
            return content == null ? "" : content;
        }));

        // 获取所有启用的语言列表
        InteServiceImpl intService = new InteServiceImpl();
        // Only enabled languages become combo items, so a row for a disabled language stays in the
        // map but can never be selected.
        Object[] langIdList = intService.getEnabledLang().stream().map(EnabledLang::getId).map(Long::valueOf).toArray();
        HRBaseServiceHelper languageHelper = new HRBaseServiceHelper("inte_language");
        DynamicObject[] languageDys = languageHelper.loadDynamicObjectArray(langIdList);

        ComboEdit combo = this.getControl("locale");
        List<ComboItem> languageList = Lists.newArrayListWithCapacity(languageDys.length);
        String currentLangId = null;
        boolean isLang = "2".equals( prompt.getString("langtype"));
        ILocaleString sysLang = prompt.getLocaleString("syslangcontent");
        ILocaleString promptLang = prompt.getLocaleString("promptlangcontent");
        for (DynamicObject languageDy : languageDys) {
            // The session language is matched by name against the language number. If none
            // matches, currentLangId stays null and the hint shows an empty string.
            if (Lang.get().name().equals(languageDy.getString("number"))) {
                currentLangId = languageDy.getString("id");
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(languageDy.getLocaleString("name").getLocaleValue()));
            comboItem.setValue(languageDy.getString("id"));
            languageList.add(comboItem);
            // Multilingual fields overwrite the row-based entries language by language. System
            // text is used only when the field is not empty. User text is used whenever langtype
            // is "2", storing whatever that field holds for the language number.
            if (isSys) {
                if (!PromptServiceHelper.isMulLangEmpty(sysLang)) {
                    localeContent.put(languageDy.getString("id"), sysLang.get(languageDy.getString("number")));
                }
            } else {
                if (isLang) {
                    localeContent.put(languageDy.getString("id"), promptLang.get(languageDy.getString("number")));
                }
            }
        }
        combo.setComboItems(languageList);
        // 本地化信息放入缓存
        this.getView().getPageCache().put("LocaleContent", SerializationUtils.toJsonString(localeContent));
        this.getModel().setValue("locale", currentLangId);

        // 显示当前语言的提示语
        Hint hint = this.getControl("hintap");
        hint.setContent(promptPkValue, localeContent.get(currentLangId) == null ? "" : localeContent.get(currentLangId));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 当改变语言时，切换显示内容
        String changeKey = args.getProperty().getName();
        Hint hint = this.getView().getControl("hintap");
        // Only the locale combo is handled. Its new value is used as the key into the cached map,
        // and an empty or missing entry is passed as null to the hint.
        if ("locale".equals(changeKey)) {
            // 从缓存中拿本地化信息
            String contentCache = getPageCache().get("LocaleContent");
            Map<Object, String> localeContent = (Map<Object, String>) SerializationUtils.fromJsonString(contentCache, Map.class);
            ChangeData changeData = args.getChangeSet()[0];
            String newContent = localeContent.get(changeData.getNewValue());
            hint.setConent(HRStringUtils.isNotEmpty(newContent) ? newContent : null);
        }
    }
}
