/*
 * Sample controller marked @NotAuth at class level, so its single GET endpoint is documented
 * without a token header.
 */
package com.hn.doc.xyj.sample.controller;

import com.hn.doc.xyj.annotation.Api;
import com.hn.doc.xyj.sample.Dto.*;
import org.springframework.web.bind.annotation.*;

@NotAuth
@Api("公开")
@RequestMapping("/open")
public class OpenController {

    @Api("首页")
    @GetMapping("/home")
    public AjaxResult home() {
        return null;
    }
}
