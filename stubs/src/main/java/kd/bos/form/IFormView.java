// Stand-in for the host platform (kd.bos): a form's view (its model, controls, cache, children and messages).
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getFormId();

    String getEntityId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void cacheFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> serviceClass);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addCustomControls(String... keys);

    void createControlIndex(List<Control> controls);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void setFormTitle(ILocaleString title);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void openUrl(String url);

    void showLoading(ILocaleString text);

    void showLoading(ILocaleString text, int timeout);

    void hideLoading();

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

    default void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(message, null, type, null, listener);
    }

    void showTipNotification(String message);

    void showTipNotification(String message, Integer showTime);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer showTime);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames);

    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, confirmType, listener, null);
    }

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void showFieldTip(FieldTip tip);

    void showFieldTips(List<FieldTip> tips);
}
