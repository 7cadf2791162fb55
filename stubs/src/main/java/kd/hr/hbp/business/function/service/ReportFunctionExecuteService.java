// Stand-in for the HR base platform (kd.hr.hbp): the service a function page names to run report
// functions. The function pages pass only its class name to the function editor.
package kd.hr.hbp.business.function.service;

public class ReportFunctionExecuteService {
}
