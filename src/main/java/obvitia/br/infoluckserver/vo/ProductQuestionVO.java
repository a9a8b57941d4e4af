/*
 * Plain holder for a product question: code, codeFind, idQuestion and order, plus a list of
 * QuestionsAnswersVO, all read and written through accessors.
 */
package obvitia.br.infoluckserver.vo;

import java.util.List;

public class ProductQuestionVO {

    /**
     * The fields are Integer rather than int, so they stay null until set; assigning a getter's
     * null result to an int throws NullPointerException.
     */
    private Integer code;
    private Integer codeFind;
    private Integer idQuestion;
    private Integer order;
    private List<QuestionsAnswersVO> questionsAnswersVOList;

    public Integer getCodeFind() {
        return codeFind;
    }

    public void setCodeFind(Integer codeFind) {
        this.codeFind = codeFind;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getIdQuestion() {
        return idQuestion;
    }

    public void setIdQuestion(Integer idQuestion) {
        this.idQuestion = idQuestion;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's contents.
     */
    public List<QuestionsAnswersVO> getQuestionsAnswersVOList() {
        return questionsAnswersVOList;
    }

    public void setQuestionsAnswersVOList(List<QuestionsAnswersVO> questionsAnswersVOList) {
        this.questionsAnswersVOList = questionsAnswersVOList;
    }
}
