/*
 * Runs against JSON data loaded into Host before each test: scheme 5401 and its scene, with join
 * entities and query fields assembled from the scene. Each test builds its own EarlyWarnContext
 * through context(), which re-queries the scheme's rows, and then drives one path. The paths are
 * receiver and jump-link services named by the scene or scheme, plug-in field services that fill a
 * column of a report query, and the message builders, either split by a dimension or one message
 * per channel. Assertions pin down the resolved user ids, URLs and message text.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.warn.EarlyWarnMsgInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.EarlyWarnEngine;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageBuilderFactory;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageBuilderHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.SplitMessageBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreRelationProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.WarnReceiverParamBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.query.WarnQueryUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiverType;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;

/**
 * The extension classes a scene names (receiver service, message-link service, plug-in field
 * services), called by the engine's code by that name, on the rows the scheme's query finds.
 */
class SceneExtensionsTest {

    /**
     * Loaded fresh in setUp for each test. Tests may change it in place, as the jumphandle check
     * does, and context() passes this same object on.
     */
    private DynamicObject scheme;
    private DynamicObject scene;
    /**
     * Both lists are assembled from the scene once per test and reused by context() and
     * queryWithPluginField.
     */
    private List<WarnJoinEntityBo> joinEntities;
    private List<WarnQueryFieldBo> queryFields;

    @BeforeEach
    void setUp() throws IOException {
        // Clears whatever the previous test loaded, so every test starts from the same JSON data
        // alone.
        Host.reset();
        // A missing resource would give a null stream, and the test would fail at readAllBytes.
        try (InputStream in = getClass().getResourceAsStream("/earlywarn/earlywarn-data.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Scheme 5401 is the scheme every test queries. Its warnscene reference gives the scene
        // whose definitions drive the queries.
        scheme = new HRBaseServiceHelper("hrcs_warnscheme").loadSingle(5401L);
        scene = scheme.getDynamicObject("warnscene");
        joinEntities = WarningSceneService.getInstance().queryAllJoinEntitiesAndAssemble(scene);
        queryFields = WarningSceneService.getInstance().queryAllQueryFieldsAndAssemble(scene);
    }

    /**
     * Builds a new context on each call from the current scheme object and the scene's transferred
     * join entities and query fields. Its body is the rows of the scheme's query, copied from the
     * DataSet into a list in the order the DataSet yields them.
     */
    private EarlyWarnContext context() {
        EarlyWarnContext context = new EarlyWarnContext(scheme, scene, 0L,
                EarlyWarnEngine.transferJoinEntityBos(joinEntities), EarlyWarnEngine.transferQueryFieldBos(queryFields));
        // The receiver and split-message assertions depend on the order of these rows.
        DataSet rows = WarnQueryUtils.queryDataByWarnSchemeId(5401L).get();
        List<Row> body = new ArrayList<>();
        rows.forEach(body::add);
        context.setBodyList(body);
        return context;
    }

    @Test
    void receiverAndLinkServicesNamedByTheSceneAreCalled() {
        // Receiver id 5311 is one the scene holds. The third argument is only the display name.
        WarnMessageReceiver custom = new WarnMessageReceiver("prerelation", "5311", "custom");
        WarnMessageReceiverType type = new WarnMessageReceiverType();
        type.setType("prerelation");
        type.setReceivers(Collections.singletonList(custom));
        // The param keeps a reference to type, so changing its receivers below takes effect
        // without building a new param.
        WarnReceiverParamBo param = new WarnReceiverParamBo();
        param.setWarnMessageReceiverType(type);
        param.setContext(context());
        // DemoWarnReceiverService: the first row's user (the scheme's rows are E003, E001 by number desc)
        assertEquals(Collections.singletonList(12L), ReceiverPreRelationProcessor.getInstance().parseUsers(param));

        // a receiver id the scene does not hold resolves nobody
        type.setReceivers(Collections.singletonList(new WarnMessageReceiver("prerelation", "1", "other")));
        assertTrue(ReceiverPreRelationProcessor.getInstance().parseUsers(param).isEmpty());

        // Set before the call because the expected URLs below start with this value. It stays set
        // for the rest of the JVM run.
        System.setProperty("domain.contextUrl", "http://localhost:8080/ierp");
        EarlyWarnMsgInfo link = WarningSceneService.getInstance().getJumpUrl(context());
        assertEquals("http://localhost:8080/ierp/index.html?formId=bos_list&type=list&billFormId=hrpi_person", link.getContentUrl());
        // The mobile link is expected to equal the desktop one.
        assertEquals(link.getContentUrl(), link.getMobContentUrl());

        // This changes the scheme object that context() passes on, so the next lookup sees the new
        // handler. With it, the test expects no link at all.
        scheme.set("jumphandle", "hrcs.a.DemoWarnMsgURLService");
        assertEquals(null, WarningSceneService.getInstance().getJumpUrl(context()));
    }

    /**
     * Builds a report query context over the scene's entities, fields and relations, adds one
     * string plug-in field whose values come from the class at servicePath, and runs the query.
     */
    private DataSet queryWithPluginField(String servicePath) {
        PluginFieldCommonBo plugin = new PluginFieldCommonBo();
        // Rows are read back by this same alias.
        plugin.setFieldAlias("PLUGIN_FIELD_ALIAS_PREFIX_tag");
        plugin.setDataType(DataTypeEnum.STRING);
        plugin.setServicePath(servicePath);
        HRComplexObjContext context = WarnComplexObjTransferUtil.transferToComplexObjContext(joinEntities, queryFields,
                WarningSceneService.getInstance().queryAllEntityRelationsAndAssemble(scene), Collections.emptyList(),
                Collections.emptyList(), Collections.singletonList(plugin));
        return new ReportQueryService(context).queryDataSet(-1, -1);
    }

    @Test
    void pluginFieldServicesFillTheirFieldOnEveryRow() {
        List<String> demo = new ArrayList<>();
        // This query returns three rows, E001 to E003, which is one row more than the scheme's own
        // query.
        queryWithPluginField(DemoPluginFieldService.class.getName())
                .forEach(row -> demo.add(row.getString("PLUGIN_FIELD_ALIAS_PREFIX_tag")));
        // the first string field of each row (its number) with the suffix
        assertEquals(List.of("E001_DEMO", "E002_DEMO", "E003_DEMO"), demo);

        List<String> test = new ArrayList<>();
        queryWithPluginField("kd.hr.hrcs.bussiness.domain.service.earlywarn.query.test.TestPluginFieldService")
                .forEach(row -> test.add(row.getString("PLUGIN_FIELD_ALIAS_PREFIX_tag")));
        // This service writes the same constant on every row.
        assertEquals(List.of("aaa", "aaa", "aaa"), test);

        // A service path that names no loadable class is expected to make the query throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> queryWithPluginField("no.such.Service"));
    }

    @Test
    void splitMessagesGroupTheRowsByTheDimension() {
        EarlyWarnContext context = context();
        // A single receiver is enough, because the assertions check content rather than
        // recipients.
        context.setReceiverUserIds(List.of(11L));
        Map<String, List<DynamicObject>> tables = new HashMap<>();
        // The scheme's message table goes under the msgcenter key, which is the channel the loaded
        // message configuration uses.
        tables.put("msgcenter", List.of(WarnSchemeService.queryMsgTableCollection(5401L, "hrcs_warnscheme", null)));
        // Message configurations are the hrcs_warnmsgconf records whose sourceid is the scheme id.
        context.setMsgContentConfigList(MessageBuilderHelper.getInstance().buildMsgConf(tables,
                new HRBaseServiceHelper("hrcs_warnmsgconf").loadDynamicObjectArray(
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("sourceid", "=", 5401L)})));
        // Both the flag and the dimension are set. With them, the factory is expected to return a
        // SplitMessageBuilder.
        context.setSplitMsg(true);
        context.setSplitDimension("hrpi_person.number");
        assertTrue(MessageBuilderFactory.getInstance().createMessageBuilder(context) instanceof SplitMessageBuilder);
        MessageBuilderFactory.getInstance().createMessageBuilder(context).buildMessage(context);

        List<HRMessageInfo> messages = context.getHrMessageInfoList();
        // The scheme's two rows have different person numbers, so splitting on hrpi_person.number
        // gives two messages with one row each, hence the count of 1 in the title.
        assertEquals(2, messages.size());
        assertEquals("试用期提醒：共1人", messages.get(0).getTitle());
        assertEquals("msgcenter", messages.get(0).getChannel());
        // The second argument prints the whole content if the check fails. The first message lists
        // only its own person, followed by <br>.
        assertTrue(messages.get(0).getContent().contains("张敏，以下员工仍在试用期：陈静<br>"), messages.get(0).getContent());
        assertTrue(messages.get(1).getPlainTextContent().contains("王芳"), messages.get(1).getPlainTextContent());
        // The second message must not carry the first message's person, which shows that rows of
        // different groups stay apart.
        assertTrue(!messages.get(1).getPlainTextContent().contains("陈静"), messages.get(1).getPlainTextContent());
    }

    @Test
    void eachChannelGetsItsMessageAndOneWithoutFieldsKeepsItsText() {
        EarlyWarnContext context = context();
        context.setReceiverUserIds(List.of(11L));
        Map<String, List<DynamicObject>> tables = new HashMap<>();
        tables.put("msgcenter", List.of(WarnSchemeService.queryMsgTableCollection(5401L, "hrcs_warnscheme", null)));
        // Copied into an ArrayList so the insert at index 0 below does not depend on whether the
        // returned list allows changes.
        List<MessageContentConfigBo> configs = new ArrayList<>(MessageBuilderHelper.getInstance().buildMsgConf(tables,
                new HRBaseServiceHelper("hrcs_warnmsgconf").loadDynamicObjectArray(
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("sourceid", "=", 5401L)})));
        // a channel whose text has no fields, configured before the one that has
        MessageContentConfigBo sms = new MessageContentConfigBo();
        sms.setChannel("sms");
        sms.setLocaleId("zh_CN");
        sms.setMsgTitle("试用期提醒");
        sms.setMsgMain("请查看试用期员工");
        sms.setMsgEnd("人力资源部");
        configs.add(0, sms);
        context.setMsgContentConfigList(configs);
        MessageBuilderFactory.getInstance().createMessageBuilder(context).buildMessage(context);

        // Collectors.toMap throws IllegalStateException on a duplicate key, so a channel that
        // received two messages would also fail here.
        Map<String, HRMessageInfo> byChannel = context.getHrMessageInfoList().stream()
                .collect(Collectors.toMap(HRMessageInfo::getChannel, message -> message));
        assertEquals(Set.of("sms", "msgcenter"), byChannel.keySet());
        // With no fields to fill, the sms content is its main text and its end joined by two
        // spaces, <br><br> and two spaces. The title is not part of the content.
        assertEquals("请查看试用期员工  <br><br>  人力资源部", byChannel.get("sms").getContent());
        // Without splitting, the single msgcenter message names both rows' persons on one line,
        // joined by 、 in row order.
        assertTrue(byChannel.get("msgcenter").getContent().contains("张敏，以下员工仍在试用期：陈静、王芳<br>"),
                byChannel.get("msgcenter").getContent());
    }
}
