package vallatra.classes;

/**
 * Title of a group in the job list (route name or job description) and whether its jobs are
 * disabled, i.e. waiting behind another group's job in progress.
 */
public class JobHeader {
    private final String header;
    private boolean disabled;

    public JobHeader(String header, boolean disabled) {
        this.header = header;
        this.disabled = disabled;
    }

    public String getHeader() {
        return header;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
