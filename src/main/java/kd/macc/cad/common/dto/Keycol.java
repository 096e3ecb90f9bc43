package kd.macc.cad.common.dto;

/**
 * 计算关键字: the composite key text of a cad_keycol record and the record's id
 */
public class Keycol {
    private final String keycol;
    /**
     * Id 0 means no cad_keycol record exists for this key text.
     */
    private final Long id;

    public Keycol(String keycol, Long id) {
        this.keycol = keycol;
        this.id = id;
    }

    public String getKeycol() {
        return keycol;
    }

    public Long getId() {
        return id;
    }
}
