/*
 * Makes sure each person's user has usable permission files in the hrcs_userpermfile entity and
 * reports which files were created, re-enabled or left as they were. geneUserPermFile loads user
 * names in one query, then runs genePermFileId once per person. genePermFileId chooses a branch
 * from whether the user already has files and whether the person has departments. Every branch
 * saves through saveOrUpdatePermFile, which turns the saved rows into PermFile results tagged with
 * a change type: "1" for created, "2" for re-enabled and empty for already enabled.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.common.model.perm.DepInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.PermFile;

/**
 * @Description 动态授权权限档案服务
 */
@ExcludeFromJacocoGeneratedReport
public class DynaPermFileService {
    private static final Log LOGGER = LogFactory.getLog(DynaPermFileService.class);
    /**
     * Shared helper for the permission-file entity, used for every query, save and new-object
     * creation in this class.
     */
    private static final HRBaseServiceHelper PERM_FILE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");
    /**
     * 人员用户关系 校验或生成权限档案
     *
     * @param personInfoSet 人员信息
     */
    public static Set<PermFile> geneUserPermFile(List<PersonInfo> personInfoSet) {

        // Duplicate user ids collapse here, so the name lookup queries each user only once.
        Set<Long> userIdSet = personInfoSet.stream().map(PersonInfo::getUserId).collect(Collectors.toSet());
        Set<PermFile> permFileSet = Sets.newHashSetWithExpectedSize(personInfoSet.size());

        //获取用户id和用户名称对应关系
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        // A user id with no bos_user row gets no map entry, so new files for it get a null
        // username.
        DynamicObject[] userDys = userHelper.queryOriginalArray("id,name", new QFilter[]{new QFilter("id", "in",
                userIdSet)});
        Map<Long, String> userIdNameMap = Maps.newHashMapWithExpectedSize(userDys.length);
        for (DynamicObject dy : userDys) {
            userIdNameMap.put(dy.getLong("id"), dy.getString("name"));
        }
        // Each person gets its own query and saves. Results from every person are merged into one
        // set.
        for (PersonInfo personInfo : personInfoSet) {
            Set<PermFile> permFiles = genePermFileId(personInfo, userIdNameMap);
            permFileSet.addAll(permFiles);
        }
        return permFileSet;
    }

    /**
     * 根据人员信息生成权限档案
     *
     * @param personInfo    人员信息
     * @param userIdNameMap id,name
     * @return 权限档案
     */
    private static Set<PermFile> genePermFileId(PersonInfo personInfo, Map<Long, String> userIdNameMap) {
        List<DynamicObject> addColl = Lists.newArrayListWithExpectedSize(16);
        QFilter[] personFilter = { new QFilter("user", "=", personInfo.getUserId()) };
        Set<PermFile> permFileSet = Sets.newHashSetWithExpectedSize(16);
        // Loads all of the user's existing files, both enabled and disabled, with the org
        // reference used for matching below.
        DynamicObject[] permFileDys = PERM_FILE_HELPER.query(
                "id,user,org,permfileenable,username,description", personFilter);

        // 人员有用户，无任职部门，也无权限档案
        Set<DepInfo> depSet = personInfo.getDepSet();
        // The user has no files and no departments, so one enabled file is created on the
        // business-unit root org.
        if (HRArrayUtils.isEmpty(permFileDys) && CollectionUtils.isEmpty(depSet)) {
            DynamicObject newPermFile = PERM_FILE_HELPER.generateEmptyDynamicObject();
            newPermFile.set("user", personInfo.getUserId());
            // The id is generated up front instead of being left to the save.
            newPermFile.set("id", RoleMemberAssignServiceHelper.genLongId("hrcs_userpermfile"));
            newPermFile.set("org", OrgServiceUtil.getBuRootOrgId());
            newPermFile.set("permfileenable", "1");
            newPermFile.set("username", userIdNameMap.get(personInfo.getUserId()));
            newPermFile.set("description", ResManager.loadKDString("由动态授权自动创建", "DynaPermFileService_0"
                    , "hrmp-hrcs-business"));
            addColl.add(newPermFile);
            LOGGER.info("EventPermService genePermFieldId not ermanfile & not permfile,add root org permfile." +
                    "userId:{}", personInfo.getUserId());
            if (addColl.size() > 0) {
                permFileSet.addAll(saveOrUpdatePermFile(addColl, "1"));
            }
        } else if (CollectionUtils.isEmpty(depSet)) {
            // The user has no departments but already has files, so nothing new is created.
            List<DynamicObject> enablePfLst = Arrays.stream(permFileDys)
                    .filter(it -> HRStringUtils.equals("1", it.getString("permfileenable")))
                    .collect(Collectors.toList());
            // If none is enabled, every existing file is enabled and reported as "2". For example,
            // two disabled files give two "2" results.
            if (CollectionUtils.isEmpty(enablePfLst)) {
                List<DynamicObject> disPfLst = Arrays.stream(permFileDys).collect(Collectors.toList());
                disPfLst.forEach(it -> it.set("permfileenable", "1"));
                permFileSet.addAll(saveOrUpdatePermFile(disPfLst, "2"));
                LOGGER.info("EventPermService genePermFieldId not ermanfile, enable existed permfiles size:" +
                                "{},userId:{}",
                        disPfLst.size(), personInfo.getUserId());
            } else {
                // The enabled files are saved again only so they come back as unchanged results.
                // Disabled files beside them are left out.
                permFileSet.addAll(saveOrUpdatePermFile(enablePfLst, ""));
            }
        } else {
            //人员有任职部门，按业务单元校验或生成权限档案
            Set<Long> buSet = depSet.stream().map(DepInfo::getBuId).collect(Collectors.toSet());
            // For example, with departments in units A and B, a disabled file on A and an enabled
            // file on C: A is enabled as "2" and B is created as "1". C is neither changed nor
            // returned.
            for (DynamicObject dy : permFileDys) {
                Long org = dy.getLong("org.id");
                String status = dy.getString("permfileenable");
                // remove both tests and consumes the unit, so a second file on the same org is
                // skipped, and only unmatched units remain for creation.
                if (buSet.remove(org)) {
                    if (!HRStringUtils.equals("1", status)) {
                        dy.set("permfileenable", "1");
                        permFileSet.addAll(saveOrUpdatePermFile(Lists.newArrayList(dy), "2"));
                    } else {
                        permFileSet.addAll(saveOrUpdatePermFile(Lists.newArrayList(dy), ""));
                    }
                }
            }
            // Units left in buSet have no existing file and get new enabled ones.
            if (buSet.size() > 0) {
                DynamicObjectCollection coll = getNewUserDc(personInfo.getUserId(),
                        userIdNameMap.get(personInfo.getUserId()), buSet);
                permFileSet.addAll(saveOrUpdatePermFile(new ArrayList<>(coll), "1"));
                LOGGER.info("EventPermService genePermFieldId have ermanfile ,create new permfiles size:{}." +
                        "userId:{}.", coll.size(), personInfo.getUserId());
            }
        }
        return permFileSet;
    }

    /**
     * Saves the rows in one call and builds results from the objects the save returns, not from
     * the input list.
     */
    private static Set<PermFile> saveOrUpdatePermFile(List<DynamicObject> pfList, String changeType) {
        Object[] pFiles = PERM_FILE_HELPER.save(pfList.toArray(new DynamicObject[0]));
        Set<PermFile> set = Sets.newHashSetWithExpectedSize(pfList.size());
        for (Object obj : pFiles) {
            DynamicObject dy = (DynamicObject) obj;
            PermFile permFile = new PermFile();
            permFile.setId(dy.getLong("id"));
            permFile.setUserId(getUserIdFromDynaObject(dy));
            permFile.setChangeType(changeType);
            set.add(permFile);
        }
        return set;
    }
    /**
     * The user may come back as a loaded reference, so "user.id" is tried first. If that gives
     * null or 0, the raw "user" value is read instead.
     */
    private static Long getUserIdFromDynaObject(DynamicObject dyna) {
        Long userId = dyna.getLong("user.id");
        if (Objects.isNull(userId) || Objects.equals(userId, 0L)) {
            userId = dyna.getLong("user");
            LOGGER.info("DynaPermMsgConsumer getUserIdFromDynaObject getLong(\"user\")");
        } else {
            LOGGER.info("DynaPermMsgConsumer getUserIdFromDynaObject getLong(\"user.id\")");
        }
        return userId;
    }

    private static DynamicObjectCollection getNewUserDc(Long sysUserId, String userName, Set<Long> buSet) {
        // All ids are reserved in one batch sized to the unit count. They are handed out in the
        // set's iteration order through index.
        long[] ids = RoleMemberAssignServiceHelper.genLongIds("hrcs_userpermfile", buSet.size());
        int index = 0;
        DynamicObjectCollection addColl = new DynamicObjectCollection();
        for (Long bu : buSet) {
            // Unlike the root-org case, these new files get no description.
            DynamicObject newPermFile = PERM_FILE_HELPER.generateEmptyDynamicObject();
            newPermFile.set("user", sysUserId);
            newPermFile.set("org", bu);
            newPermFile.set("id", ids[index]);
            newPermFile.set("permfileenable", "1");
            newPermFile.set("username", userName);
            addColl.add(newPermFile);
            index ++;
        }
        return addColl;
    }
}
