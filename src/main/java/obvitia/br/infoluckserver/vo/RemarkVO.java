package obvitia.br.infoluckserver.vo;

/**
 * The server side's name for the app's RemarkVO. It has the same fields, so the JSON keys the app
 * reads (code, shortDescription, fullDescription, isIncluded, price, isDefault) are equal on both
 * sides.
 */
public class RemarkVO extends obvitia.br.infoluckmobile.vo.RemarkVO {

    private static final long serialVersionUID = 1L;
}
