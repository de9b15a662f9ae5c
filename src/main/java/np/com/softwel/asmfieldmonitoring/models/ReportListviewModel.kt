/*
 * Holds a report name and update status, both empty until set.
 */
package np.com.softwel.asmfieldmonitoring.models

class ReportListviewModel{
    var report_name :String = ""
    var update_status :String = ""

    constructor()
}
