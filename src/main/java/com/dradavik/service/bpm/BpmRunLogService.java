/*
 * Records form edit events by handing them to the run log mapper, which writes one bpm_run_log row
 * per call. The returned int is the affected-row count, 1 when the insert succeeds.
 */
package com.dradavik.service.bpm;

import com.dradavik.bean.account.Account;
import com.dradavik.mapper.bpm.BpmRunLogMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmRunLogService {

    @Autowired
    private BpmRunLogMapper bpmRunLogMapper;

    /**
     * @Title: formEditBpmEvent
     * @Description: 记录表单修改日志
     */
    public int formEditBpmEvent(Account account, String formId, String remark) {
        return bpmRunLogMapper.insertFormEditEvent(account, formId, remark);
    }
}
