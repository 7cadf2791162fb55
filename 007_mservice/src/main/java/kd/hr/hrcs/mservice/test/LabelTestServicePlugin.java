/*
 * Lets a user try the label query and delete service calls by hand from a form. Each of the two
 * buttons reads JSON from its own text area, parses it into a parameter map, passes the map to the
 * label service helper, and writes the returned map back as JSON. Both actions write to the same
 * output field, so each click replaces the previous result.
 */
package kd.hr.hrcs.mservice.test;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.APILabelServiceHelper;

public class LabelTestServicePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        Button bar = this.getControl("button");
        bar.addClickListener(this);
        Button bar2 = this.getControl("buttonap");
        bar2.addClickListener(this);
    }
    @Override
    public void click(EventObject evt) {
        // Routes by control key; a click on any other control does nothing.
        String key = ((Control)evt.getSource()).getKey();
        if ( key.equals("button") ) {
            testQuery();
        } else if(key.equals("buttonap")){
            testDelete();
        }
    }
    private void testQuery(){
        String textAreaField = (String)this.getModel().getValue("textareafield1");
        // With empty input no service call is made and the output field keeps its old value.
        if (!HRStringUtils.isEmpty(textAreaField)){
            // The text must be a JSON object so that it parses to a map.
            Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(textAreaField,Map.class);
            Map<String, Object> results = APILabelServiceHelper.queryResults(paramMap);
            this.getModel().setValue("textareafield",SerializationUtils.toJsonString(results));
        }
    }
    /**
     * Mirrors testQuery, but reads from the second input area and calls the delete service.
     */
    private void testDelete(){
        String textAreaField = (String)this.getModel().getValue("textareafield2");
        if (!HRStringUtils.isEmpty(textAreaField)){
            Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(textAreaField,Map.class);
            Map<String, Object> results = APILabelServiceHelper.deleteResults(paramMap);
            this.getModel().setValue("textareafield",SerializationUtils.toJsonString(results));
        }
    }
}
