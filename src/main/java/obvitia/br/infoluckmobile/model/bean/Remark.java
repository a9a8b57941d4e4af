package obvitia.br.infoluckmobile.model.bean;

import obvitia.br.infoluckmobile.vo.RemarkVO;

/**
 * SQLite-row twin of vo.RemarkVO, as Item is to ItemVO: a remark from REMARK joined with its
 * ITEM_REMARK flags and price. It holds the same fields, so it takes them from RemarkVO.
 */
public class Remark extends RemarkVO {

    private static final long serialVersionUID = 1L;

    public Remark() {
    }

    public Remark(int code, String shortDescription, String fullDescription, boolean isIncluded, double price, boolean isDefault) {
        super(code, shortDescription, fullDescription, isIncluded, price, isDefault);
    }
}
