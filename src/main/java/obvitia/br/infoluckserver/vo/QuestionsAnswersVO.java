package obvitia.br.infoluckserver.vo;

/**
 * One answer of a product question, shared by the server (Gson) and the app (JSONUtil and the
 * SQLite table QUESTIONS_ANSWERS). The numbers are boxed like in ProductQuestionVO, so an unset
 * codeRemark goes into ContentValues as null. For type 2 answers, code keeps the answer's product
 * id and codeAnswer holds that product's lookup code. included is only the selection made on the
 * device.
 */
public class QuestionsAnswersVO {

    private Integer idAnswer;
    private Integer idQuestion;
    private String description;
    private String remark;
    private Integer answerMin;
    private Integer answerMax;
    private Integer type;
    private Integer codeRemark;
    private Integer codeAnswer;
    private double price;
    private Integer idRemark;
    private Integer code;
    private String shortDescription;
    private String fullDescription;
    private boolean isIncluded;

    public Integer getIdAnswer() {
        return idAnswer;
    }

    public void setIdAnswer(Integer idAnswer) {
        this.idAnswer = idAnswer;
    }

    public Integer getIdQuestion() {
        return idQuestion;
    }

    public void setIdQuestion(Integer idQuestion) {
        this.idQuestion = idQuestion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getAnswerMin() {
        return answerMin;
    }

    public void setAnswerMin(Integer answerMin) {
        this.answerMin = answerMin;
    }

    public Integer getAnswerMax() {
        return answerMax;
    }

    public void setAnswerMax(Integer answerMax) {
        this.answerMax = answerMax;
    }

    /**
     * 0 and 1 are remark answers, 2 points to a product.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getCodeRemark() {
        return codeRemark;
    }

    public void setCodeRemark(Integer codeRemark) {
        this.codeRemark = codeRemark;
    }

    public Integer getCodeAnswer() {
        return codeAnswer;
    }

    public void setCodeAnswer(Integer codeAnswer) {
        this.codeAnswer = codeAnswer;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Integer getIdRemark() {
        return idRemark;
    }

    public void setIdRemark(Integer idRemark) {
        this.idRemark = idRemark;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public boolean isIncluded() {
        return isIncluded;
    }

    public void setIncluded(boolean isIncluded) {
        this.isIncluded = isIncluded;
    }
}
