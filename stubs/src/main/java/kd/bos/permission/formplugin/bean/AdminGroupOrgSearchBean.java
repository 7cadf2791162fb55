// Stand-in for the host platform's permission screens (kd.bos): one searchable org of the admin
// group's org tree (id, shown name, long number, corporate or not, the node's detail text, number).
package kd.bos.permission.formplugin.bean;

public class AdminGroupOrgSearchBean {

    private String id;
    private String orgName;
    private String longNumber;
    private boolean corporateOrg;
    private String detail;
    private String number;

    public AdminGroupOrgSearchBean() {
    }

    public AdminGroupOrgSearchBean(String id, String orgName, String longNumber, boolean corporateOrg, String detail,
        String number) {
        this.id = id;
        this.orgName = orgName;
        this.longNumber = longNumber;
        this.corporateOrg = corporateOrg;
        this.detail = detail;
        this.number = number;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public boolean isCorporateOrg() { return corporateOrg; }
    public void setCorporateOrg(boolean corporateOrg) { this.corporateOrg = corporateOrg; }
    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
}
