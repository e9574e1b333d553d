package com.zalrebex.zangi.core.model.http;

/**
 * Generic response wrapper holding a body of type T, a message and a ServiceResultEnum status.
 */
public class ServiceResult<T> {
    private T body;
    private String message;
    private ServiceResultEnum status;

    public T getBody() {
        return body;
    }

    public String getMessage() {
        return message;
    }

    public ServiceResultEnum getStatus() {
        return status;
    }

    /**
     * Returns true only for SUCCESS. A status that was never set, or null from an unmatched
     * ServiceResultEnum.getStatus lookup, gives false without throwing, because equals is called
     * on the constant.
     */
    public boolean isOk() {
       return ServiceResultEnum.SUCCESS.equals(getStatus());
    }

    public void setBody(T body) {
        this.body = body;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "ServiceResult{" +
                "status=" + status +
                ", body=" + body +
                ", message='" + message + '\'' +
                '}';
    }
}
