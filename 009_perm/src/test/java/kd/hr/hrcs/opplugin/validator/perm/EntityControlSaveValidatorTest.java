/*
 * The data comes from launch/entityctrl-data.json, resolved against the working directory rather
 * than the classpath, so the tests must run from the folder holding launch/. `save` runs the
 * hrcs_entityctrl save with an importtype option, and passing null leaves that option out. The
 * tests check that an import's problems are gathered into the first error message, and that a
 * successful import leaves its results as JSON strings in the operation's option variables.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

/** The import check of a business object's permission config, run by the save operation. */
class EntityControlSaveValidatorTest {

    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        // the data of the launcher session launch/entityctrl.cmd
        Host.load(new String(Files.readAllBytes(Paths.get("launch/entityctrl-data.json")), StandardCharsets.UTF_8));
    }

    private static OperationResult save(long id, String importType) {
        Map<String, String> options = new HashMap<>();
        if (importType != null) {
            options.put("importtype", importType);
        }
        return Host.op("hrcs_entityctrl", "save", new Object[]{id}, options);
    }

    @Test
    void aValidImportIsSavedAndAnImportWithBadRowsIsRefusedWithEveryProblem() {
        assertTrue(save(701, "update").isSuccess());

        OperationResult bad = save(702, "update");
        assertFalse(bad.isSuccess());
        // All problems of one business object arrive as a single message, which starts with the
        // object's number in 【】.
        String msg = bad.getAllErrorInfo().get(0).getMessage();
        assertTrue(msg.startsWith("【hrpi_person】"), msg);
        assertTrue(msg.contains("维度编码“DIM_OLD”已经禁用"), msg);
        assertTrue(msg.contains("字段不存在：字段=nosuchfield"), msg);
        assertTrue(msg.contains("存在重复的业务对象字段“number”"), msg);
    }

    @Test
    void aNewImportMayNotRepeatAFieldAlreadyConfiguredAndAPlainSaveIsNotChecked() {
        // 702 is stored with "number" too, so importing 701 as new repeats it
        OperationResult repeated = save(701, "new");
        assertFalse(repeated.isSuccess());
        assertTrue(repeated.getAllErrorInfo().get(0).getMessage().contains("存在重复的业务对象字段“number”"));
        // Without importtype, 702 saves despite the rows that fail as an import, so the check runs
        // only for imports.
        assertTrue(save(702, null).isSuccess());
    }

    @Test
    void theResultsOfAValidImportGoToTheOperationOptions() {
        Map<String, String> options = new HashMap<>();
        options.put("importtype", "update");
        // The OperateOption is built here rather than through `save` so the test keeps a reference
        // and can read the variables the operation writes into it.
        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        options.forEach(option::setVariableValue);
        kd.bos.entity.operate.result.OperationResult r = kd.bos.servicehelper.operation.OperationServiceHelper
                .executeOperate("save", "hrcs_entityctrl", new Object[]{701L}, option);
        assertTrue(r.isSuccess());
        // The expected JSON ids come from the loaded data file.
        assertEquals("[\"hrpi_person\"]", option.getVariableValue("entityIds"));
        assertEquals("{\"hrpi_person\":1201}", option.getVariableValue("entityBuCaMap"));
        assertEquals("{\"801\":{\"hrpi_person#null\":[\"number\"]}}", option.getVariableValue("syncMustDims"));
    }
}
