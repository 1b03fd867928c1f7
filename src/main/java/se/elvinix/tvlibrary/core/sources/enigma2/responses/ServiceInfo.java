/*
 * Plain holder for one service entry without XML mapping; servicename is kept but has no getter,
 * and the boxed pos and program stay null unless set.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

public class ServiceInfo {
    private String servicereference;
    private String servicename;
    private String picon;
    private Integer pos;
    private Long program;

    public String getPicon() {
        return picon;
    }

    public Integer getPos() {
        return pos;
    }

    public Long getProgram() {
        return program;
    }

    public String getServicereference() {
        return servicereference;
    }
}
