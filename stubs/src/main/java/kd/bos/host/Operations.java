// Stand-in for the host platform (kd.bos): the operation engine. Runs an entity operation as its
// metadata says (metadata/entity/<entity>.json, "operations"): op plug-ins and validators in order:
// onPreparePropertys, onAddValidators (then each validator's validate), beforeExecuteOperationTransaction,
// beginOperationTransaction, the operation on the store, endOperationTransaction,
// afterExecuteOperationTransaction.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public final class Operations {
    private Operations() {
    }

    /** The kind of an operation: its metadata "type", else the key itself for the kinds the host knows. */
    public static String typeOf(String entity, String opKey) {
        JSONObject op = opMeta(entity, opKey);
        if (op != null && op.getString("type") != null) return op.getString("type");
        return opKey;
    }

    static JSONObject opMeta(String entity, String opKey) {
        JSONObject js = Meta.json("entity", entity);
        JSONObject ops = js == null ? null : js.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    public static Object newInstance(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Operations.class.getClassLoader();
            return Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    /** Runs an operation on rows identified by their ids (loaded from the store). */
    public static OperationResult execute(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = Store.load(entity, pk);
            if (d != null) rows.add(d);
        }
        return execute(opKey, entity, rows.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        if (option == null) option = OperateOption.create();
        MainEntityType type = Meta.entityType(entity);
        JSONObject meta = opMeta(entity, opKey);
        String kind = typeOf(entity, opKey);
        OperationResult result = new OperationResult();
        result.setBillCount(objs.length);

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : list(meta, "plugins")) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) newInstance(cls);
            p.initialize(type, opKey, option, result);
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) p.onPreparePropertys(prepare);

        ExtendedDataEntity[] ext = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) ext[i] = new ExtendedDataEntity(objs[i], i, 0);

        List<AbstractValidator> validators = new ArrayList<>();
        if ("save".equals(kind) || "submit".equals(kind)) validators.add(new MustInputValidator());
        for (String cls : list(meta, "validators")) validators.add((AbstractValidator) newInstance(cls));
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(validators, ext);
        for (AbstractOperationServicePlugIn p : plugins) p.onAddValidators(addArgs);

        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator v : addArgs.getValidators()) {
            v.setDataEntities(ext);
            v.setOperateKey(opKey);
            v.setEntityKey(entity);
            v.setOption(option);
            v.setValidateResult(new ValidateResult());
            v.getValidateResult().setValidatorKey(v.getClass().getName());
            v.validate();
            result.getValidateResult().addValidateError(v.getValidateResult());
            for (IOperateInfo e : v.getValidateResult().getAllErrorInfo()) {
                if (e.getLevel() != ErrorLevel.Error && e.getLevel() != ErrorLevel.FatalError) continue;
                if (e instanceof ValidationErrorInfo && ((ValidationErrorInfo) e).getDataEntityIndex() >= 0) {
                    failed.add(((ValidationErrorInfo) e).getDataEntityIndex());
                    continue;
                }
                for (ExtendedDataEntity x : ext) {
                    if (e.getPkValue() != null && Values.eq(x.getBillPkId(), e.getPkValue())) failed.add(x.getDataEntityIndex());
                }
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity x : ext) if (!failed.contains(x.getDataEntityIndex())) valid.add(x);
        DynamicObject[] validObjs = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (!failed.isEmpty()) result.setSuccess(false);

        BeforeOperationArgs before = new BeforeOperationArgs(opKey, validObjs, valid);
        for (AbstractOperationServicePlugIn p : plugins) p.beforeExecuteOperationTransaction(before);
        if (before.isCancel()) {
            result.setSuccess(false);
            String msg = before.getCancelMessage() == null ? "操作已取消" : before.getCancelMessage();
            result.setMessage(msg);
            result.addErrorInfo(new OperateErrorInfo(msg, ErrorLevel.Error, null));
            return result;
        }
        validObjs = before.getDataEntities();
        if (validObjs.length == 0) {
            result.setSuccess(objs.length == 0 && failed.isEmpty());
            return result;
        }

        try (TXHandle tx = TX.requiresNew()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, validObjs, valid);
                for (AbstractOperationServicePlugIn p : plugins) p.beginOperationTransaction(begin);
                perform(kind, entity, begin.getDataEntities());
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, begin.getDataEntities(), valid);
                for (AbstractOperationServicePlugIn p : plugins) p.endOperationTransaction(end);
                validObjs = end.getDataEntities();
            } catch (RuntimeException e) {
                tx.markRollback();
                RollbackOperationArgs rb = new RollbackOperationArgs(opKey, validObjs, valid);
                for (AbstractOperationServicePlugIn p : plugins) p.rollbackOperation(rb);
                if (!(e instanceof KDException)) throw e;
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                result.addErrorInfo(new OperateErrorInfo(e.getMessage(), ErrorLevel.Error, null));
                return result;
            }
        }
        for (DynamicObject d : validObjs) result.getSuccessPkIds().add(d.getPkValue());
        AfterOperationArgs after = new AfterOperationArgs(opKey, validObjs, valid);
        for (AbstractOperationServicePlugIn p : plugins) p.afterExecuteOperationTransaction(after);
        return result;
    }

    private static List<String> list(JSONObject meta, String key) {
        List<String> out = new ArrayList<>();
        JSONArray a = meta == null ? null : meta.getJSONArray(key);
        if (a != null) for (Object o : a) out.add(String.valueOf(o));
        return out;
    }

    /** The operation itself, on the store. */
    static void perform(String kind, String entity, DynamicObject[] objs) {
        switch (kind) {
            case "save":
                stamp(objs);
                Store.save(objs);
                if (!EnumEntityTpl.COMMON_TPL.getNumber().equals(HisModelController.getInstance().entityInhRelation(entity))) {
                    // a history model's new row is its own business object: boid = its id
                    for (DynamicObject d : objs) if (d.getLong("boid") == 0L) d.set("boid", d.getPkValue());
                    Store.save(objs);
                }
                break;
            case "delete":
                for (DynamicObject d : objs) Store.delete(d.getDynamicObjectType().getName(), Arrays.asList(d.getPkValue()));
                break;
            case "submit": setStatus(objs, "B"); break;
            case "unsubmit": setStatus(objs, "A"); break;
            case "audit": setStatus(objs, "C"); break;
            case "unaudit": setStatus(objs, "A"); break;
            case "enable": setField(objs, "enable", "1"); break;
            case "disable": setField(objs, "enable", "0"); break;
            default:
                // "donothing" and other kinds leave the store as it is
        }
    }

    private static void stamp(DynamicObject[] objs) {
        long user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject d : objs) {
            if (d.getDynamicObjectType().getProperty("createtime") != null && d.get("createtime") == null) d.set("createtime", now);
            if (d.getDynamicObjectType().getProperty("creator") != null && d.get("creator") == null) d.set("creator", user);
            if (d.getDynamicObjectType().getProperty("modifytime") != null) d.set("modifytime", now);
            if (d.getDynamicObjectType().getProperty("modifier") != null) d.set("modifier", user);
        }
    }

    private static void setStatus(DynamicObject[] objs, String status) {
        for (DynamicObject d : objs) {
            String f = d.getDynamicObjectType().getProperty("billstatus") != null ? "billstatus" : "status";
            d.set(f, status);
        }
        Store.save(objs);
    }

    private static void setField(DynamicObject[] objs, String field, Object value) {
        for (DynamicObject d : objs) d.set(field, value);
        Store.save(objs);
    }

    /** The host's own check on save and submit: fields marked "mustInput" in the metadata are filled. */
    static final class MustInputValidator extends AbstractValidator {
        @Override
        public boolean isAddBillNoForContent() { return false; }

        @Override
        public void validate() {
            for (ExtendedDataEntity e : getDataEntities()) {
                DynamicObject d = e.getDataEntity();
                for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                    boolean must = p instanceof FieldProp && ((FieldProp) p).isMustInput()
                            || p instanceof BasedataProp && ((BasedataProp) p).isMustInput()
                            || p instanceof MulBasedataProp && ((MulBasedataProp) p).isMustInput();
                    if (!must) continue;
                    Object v = d.get(p);
                    boolean empty = v == null || "".equals(v) || (v instanceof ILocaleString && (((ILocaleString) v).getLocaleValue() == null
                            || ((ILocaleString) v).getLocaleValue().isEmpty())) || (v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty());
                    if (empty) addErrorMessage(e, "请填写“" + p.getDisplayName().getLocaleValue() + "”。");
                }
            }
        }
    }
}
