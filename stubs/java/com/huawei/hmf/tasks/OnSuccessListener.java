// Stand-in for Huawei HMS Core's task API (com.huawei.hmf.tasks): the success callback.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
