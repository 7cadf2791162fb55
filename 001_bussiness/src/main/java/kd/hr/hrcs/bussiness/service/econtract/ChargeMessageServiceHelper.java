package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Text messages about the billing (charge) service, sent to the contact user of a billing
 * registration (hrcs_chargeregister: serviceid, linkuser).
 */
public class ChargeMessageServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ChargeMessageServiceHelper.class);

    private ChargeMessageServiceHelper() {
    }

    /**
     * Sends the message of the template to the registration's contact user by SMS.
     *
     * @param templateNumber the message template, e.g. hrcs_token_alarm_message
     * @param chargeRegister the billing registration
     * @param params         values for the template, may be null
     * @return the message id, or null when there is nobody to send to
     */
    public static Long sendSms(String templateNumber, DynamicObject chargeRegister, Map<String, Object> params) {
        // chargeRegister must not be null. A registration without a contact user is logged and
        // skipped.
        DynamicObject linkUser = chargeRegister.getDynamicObject("linkuser");
        if (linkUser == null) {
            LOGGER.warn("ChargeMessageServiceHelper.sendSms: registration {} has no contact user",
                chargeRegister.getString("serviceid"));
            return null;
        }
        // The params are copied so the caller's map is left unchanged. serviceid is put last, so
        // it overrides any serviceid in params.
        Map<String, Object> values = new HashMap<>(8);
        if (params != null) {
            values.putAll(params);
        }
        values.put("serviceid", chargeRegister.getString("serviceid"));
        MessageInfo message = new MessageInfo();
        message.setType("sms");
        message.setNotifyType("sms");
        message.setSource(templateNumber);
        message.setMessageTitle(new LocaleString(templateNumber));
        // Title and content both hold the template number. The content also appends the values
        // map's toString.
        message.setMessageContent(new LocaleString(templateNumber + " " + values));
        // Exactly one recipient: the registration's contact user.
        message.setUserIds(Collections.singletonList(linkUser.getLong("id")));
        message.setParams(values);
        return MessageCenterServiceHelper.sendMessage(message);
    }
}
